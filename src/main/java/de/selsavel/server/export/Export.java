/*
 * Static building blocks for exports: a plug-in base class that runs on one object, and a shared
 * output step.
 */
package de.selsavel.server.export;

import de.selsavel.server.data.mass.jpa.entities.EventEntity;

import java.util.Optional;

/**
 * The parts exports are built from: plug-ins that write one exported object each, and the output
 * of values they share.
 */
public final class Export {

	private Export() {
	}

	/**
	 * Writes one object of type T into an export run by exporter E.
	 *
	 * @param <C> the configuration of the plug-in
	 * @param <T> the exported object
	 * @param <E> the exporter that runs the plug-in
	 */
	public abstract static class AbstractExportPlugin<C extends ExportPluginConfiguration, T, E> {

		/** The object being exported, set before {@link #execute} is called. */
		protected T content;

		/** Writes the content into the output's current node. */
		public abstract void execute(E exporter, ExportOutput outputter);

		/** Exports the given object. */
		public void export(T content, E exporter, ExportOutput outputter) {
			// The content is stored in a field that execute reads; an instance holds one object at
			// a time, so it should not be shared between concurrent exports.
			this.content = content;
			execute(exporter, outputter);
		}
	}

	/** Writes the maintenance event node with the event's name; nothing when there is no event. */
	public static void exportMaintenanceEvent(RouteExporter exporter, ExportOutput outputter, Optional<EventEntity> event) {
		// startNode makes maintenanceEvent the current node so name lands inside it, and
		// finalizeNode returns to the caller's node.
		event.ifPresent(e -> {
			outputter.startNode("maintenanceEvent");
			outputter.output("name", e.getName());
			outputter.finalizeNode();
		});
	}
}
