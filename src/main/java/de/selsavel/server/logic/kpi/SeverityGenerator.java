/*
 * A closeable rater: callers open it, ask getOptionalMaxSeverity per asset and close it, as
 * RouteExporter does with try-with-resources. close declares no checked exception, unlike
 * AutoCloseable's.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.logic.kpi.AbstractSeverityGenerator.KPISeverity;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Optional;

/**
 * Rates assets: gives the severity of an asset's controlling KPI for the user's current project.
 */
public interface SeverityGenerator extends AutoCloseable {

	/** The severity of the asset, empty when the asset is not rated. */
	Optional<KPISeverity> getOptionalMaxSeverity(AssetEntity asset);

	UserInteractionController getUserInteractionController();

	/** Stops listening to the event bus. */
	@Override
	void close();
}
