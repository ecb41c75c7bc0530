/*
 * Builds routes.xml in a fixed order: a user node for the route's creator, an app node, then the
 * route with one node per item. Each item gets its rating first, then SonotecRouteItemExport fills
 * it with this exporter passed in. The severity generator exists only while items are written, and
 * errors collects non-fatal problems, returned as a copy.
 */
package de.selsavel.server.export;

import de.selsavel.server.SonotecSeverityState;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteItemEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.logic.kpi.AbstractSeverityGenerator.KPISeverity;
import de.selsavel.server.logic.kpi.SeverityGenerator;
import de.selsavel.server.sonotec.SonotecSeverityGenerator;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.export.SonotecRouteItemExport;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports a route of a project for the measuring device into a folder: routes.xml with the route
 * and one item node per route item (written by {@link SonotecRouteItemExport}), and the items'
 * media files beside it. The document has the shape the AssetExpert importer reads back, so the
 * zipped folder can be imported again.
 */
public class RouteExporter {
	private static final Logger logger = LoggerFactory.getLogger(RouteExporter.class);

	/** The name of the exported document in the folder. */
	private static final String ROUTES_XML = "routes.xml";

	private final CustomerProject project;
	private final List<String> errors = new ArrayList<>();
	/**
	 * Set only inside export's item loop and cleared after it, so getSeverity may only be called
	 * while items are written.
	 */
	private SeverityGenerator severityGenerator;

	public RouteExporter(CustomerProject project) {
		this.project = project;
	}

	public CustomerProject getProject() {
		return project;
	}

	/** The severity of the asset, as the device shows it; empty when the asset is not rated. */
	public Optional<KPISeverity> getSeverity(AssetEntity asset) {
		return severityGenerator.getOptionalMaxSeverity(asset);
	}

	/** Records a problem that did not stop the export. */
	public void addError(String title, String message, Exception exception) {
		logger.warn("{}: {}", title, message, exception);
		// A null exception adds nothing; otherwise its message is appended directly after the
		// message text, without a separator.
		errors.add(title + " " + message + (exception == null ? "" : exception.getMessage()));
	}

	/**
	 * Writes the project's route with that name into the folder.
	 *
	 * @return the problems met on the way, empty when all went well
	 * @throws IllegalArgumentException when the project has no such route
	 */
	public List<String> export(String routeName, Path folder) throws IOException {
		// The route is looked up before anything is written, so an unknown name fails without
		// leaving files behind.
		RouteEntity route = DAOs.with(RouteDAO.class, project.getRealm(), dao -> dao.findRoute(project, routeName))
			.orElseThrow(() -> new IllegalArgumentException("unknown route: " + routeName));
		// Clears problems from an earlier export on the same instance, so each call returns only
		// its own.
		errors.clear();
		ExportOutput out = new ExportOutput(folder, "root");
		SelsavelUser creator = route.getCreator();
		out.startNode("user");
		// Without a creator the user node still appears, with id 0 and an empty name.
		out.output("id", creator == null ? 0 : creator.getId());
		out.output("name", creator == null ? "" : creator.getLogin());
		out.finalizeNode();
		out.startNode("app");
		out.output("name", "AssetExpert");
		out.output("version", "1.0");
		out.finalizeNode();
		out.startNode("routes");
		out.startNode("route");
		out.output("id", route.getId());
		out.output("projectID", project.getId());
		out.output("name", route.getName());
		out.output("description", route.getDescription());
		out.output("creatorID", creator == null ? 0 : creator.getId());
		out.startNode("items");
		// try-with-resources closes the generator, ending its event bus listening even when an
		// item fails; the finally then drops the reference.
		try (SeverityGenerator generator = new SonotecSeverityGenerator(new UserInteractionController(project), false)) {
			severityGenerator = generator;
			for (RouteItemEntity item : route.getItems()) {
				out.startNode("item");
				outputRating(out, item.getAsset());
				new SonotecRouteItemExport().export(item, this, out);
				out.finalizeNode();
			}
		} finally {
			severityGenerator = null;
		}
		out.finalizeNode(); // items
		out.finalizeNode(); // route
		out.finalizeNode(); // routes
		out.write(ROUTES_XML);
		// A copy, so a later export that clears errors does not change the returned list.
		return List.copyOf(errors);
	}

	/**
	 * The item's rating as the importer reads it: "limits" for an asset rated by its thresholds,
	 * else "manual" with the asset's severity state.
	 */
	private void outputRating(ExportOutput out, AssetEntity asset) {
		// A stored THRESHOLDS state is filtered out like a missing one, so both take the limits
		// branch; e.g. no stored value gives damageState NO_RATING and ratingmode limits, while a
		// stored manual state gives that state's name and manual.
		Optional<SonotecSeverityState> state = DAOs.with(AttributeDAO.class, project.getRealm(),
			dao -> dao.getAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.KPI_SEVERITY_STATE, String.class))
			.flatMap(SonotecSeverityState::fromUrl).filter(s -> s != SonotecSeverityState.THRESHOLDS);
		out.output("damageState", state.orElse(SonotecSeverityState.NO_RATING).name());
		out.output("ratingmode", state.isPresent() ? "manual" : "limits");
	}
}
