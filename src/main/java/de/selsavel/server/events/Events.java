/*
 * Static helpers that wrap server events in messages and post them through the shared BusProvider,
 * so every registered receiver gets them synchronously on the calling thread.
 */
package de.selsavel.server.events;

import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.eventbus.BusProvider;

/**
 * Shortcuts for posting the server's events on the bus.
 */
public final class Events {

	private Events() {
	}

	/** Posts a {@link GlobalMessage} of the given type about the entity on the bus. */
	public static void publishEntityEvent(GlobalMessage.InfoMsgType type, CustomerProject project, AbstractEntity entity) {
		BusProvider.get().post(new GlobalMessage(type, project, entity));
	}
}
