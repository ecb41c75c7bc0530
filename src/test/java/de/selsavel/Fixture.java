/*
 * Gives each test class its own in-memory H2 database by setting db.url to a random name, then
 * creates the realm, the guest user and the project in one DAO call and binds an authenticated
 * guest subject to the thread. Helpers create assets, recordings and KPI ranges through the
 * program's services, and read or write attribute values through DAOs scoped to the project's
 * realm and configuration. Sample folders are copied into the class's temp folder so that tests
 * can edit them freely; closeProject unbinds the subject and closes the Spring context.
 */
package de.selsavel;

import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecAssetService;
import de.selsavel.server.SpringContext;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.attributes.RegisteredAttributeWrapper;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.KpiRangeDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.logic.kpi.KpiRange.KpiRangeSeverity;
import de.selsavel.sonotec.SonotecKPIs;
import de.selsavel.sonotec.zipimport.MeasurementTreeBean;
import de.selsavel.sonotec.zipimport.MeasurementTreeBeanProvider;
import de.selsavel.utils.DBImportUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class on a fresh H2 database set up as the program does it: one realm with the user guest
 * (the current Shiro subject), one project with its configuration set and the KPI attributes.
 */
public abstract class Fixture {

	protected static CustomerProject project;

	/**
	 * Static, so JUnit creates one folder per test class and removes it after the class.
	 */
	@TempDir
	static Path temp;

	@BeforeAll
	static void openProject() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
		// data survives between the separate DAO calls.
		System.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		project = DAOs.with(UserDAO.class, dao -> {
			CustomerManager realm = dao.save(new CustomerManager());
			dao.save(new SelsavelUser("guest", realm));
			return dao.save(new CustomerProject("test", realm));
		});
		// KPI registration takes the project, so it must follow the project's creation.
		SonotecKPIs.registerKpis(project);
		SecurityUtils.setSecurityManager(new DefaultSecurityManager());
		// The principal "guest" matches the user saved above, which is the login
		// Subjects.getCurrentUser looks up; "test" is the realm name of the principal collection.
		ThreadContext.bind(new Subject.Builder().principals(new SimplePrincipalCollection("guest", "test"))
			.authenticated(true).buildSubject());
	}

	@AfterAll
	static void closeProject() {
		// Unbinding the subject first keeps the guest from remaining on this thread for the next
		// class; the Spring context is closed after that.
		ThreadContext.remove();
		SpringContext.close();
	}

	/** A copy of the sample folder of that name (src/test/resources) in a new folder of the class's temp folder. */
	protected static Path sample(String name) throws IOException, URISyntaxException {
		// Path.of on the resource URI needs the samples to sit as plain folders on the file
		// system, not inside a jar.
		Path from = Path.of(Fixture.class.getResource("/" + name).toURI());
		// Each call gets a new temp directory, so one test can copy the same sample several times
		// without clashes.
		Path to = Files.createTempDirectory(temp, "sample").resolve(name);
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits the sample folder first and each directory before its contents, so
			// copying a directory creates it empty before its files land in it.
			for (Path file : (Iterable<Path>) files::iterator) {
				// Going through toString lets the relative path resolve even if the two paths
				// belong to different file systems.
				Files.copy(file, to.resolve(from.relativize(file).toString()));
			}
		}
		return to;
	}

	/** Replaces text in a file of a sample copy. */
	protected static void edit(Path file, String text, String replacement) throws IOException {
		// String.replace changes every occurrence; text that is not found leaves the file
		// unchanged, without an error.
		Files.writeString(file, Files.readString(file).replace(text, replacement));
	}

	/**
	 * The AssetExpert sample with the URLs of its two assets and its project id set to these, and
	 * its route named "Route " and the first asset's id (a route is found again by its name).
	 */
	protected static Path routeSample(AssetEntity first, AssetEntity second) throws Exception {
		Path dir = sample("assetexpert");
		// The sample's two fixed asset URLs are replaced by the real ones, so the import finds
		// these assets.
		edit(dir.resolve("routes.xml"), "asset:00000000-0000-4000-8000-000000000001", first.getUrl());
		edit(dir.resolve("routes.xml"), "asset:00000000-0000-4000-8000-000000000002", second.getUrl());
		// The trailing < limits the match to an id of exactly 1, so a longer id starting with 1 is
		// not hit.
		edit(dir.resolve("routes.xml"), "<projectID>1<", "<projectID>" + project.getId() + "<");
		// Naming the route after the first asset's id keeps route names distinct across tests that
		// share one project.
		edit(dir.resolve("routes.xml"), "Route A", "Route " + first.getId());
		return dir;
	}

	/**
	 * No parent and no template: a top-level asset with its application's defaults.
	 */
	protected static AssetEntity asset(String name, MeasurementApplication application) {
		return new SonotecAssetService(project).createAsset(null, name, application, null);
	}

	/** A recording in a new import folder with a value of st:Leq; time like 2024-01-01T10:00. */
	protected static RecordingMetaDataEntity recording(String name, String time, double leq) {
		FoldersAndMeasurementsService service = new FoldersAndMeasurementsService(project);
		// The appended Z reads the given local time as UTC.
		OffsetDateTime date = OffsetDateTime.parse(time + "Z");
		// Each call creates its own folder, named "folder" and dated like the recording.
		RecordingMetaDataEntity recording = service.addRecordingToFolder(name, service.createFolder("folder", date), date);
		DBImportUtils.storeValue(project, recording, "Leq", leq);
		return recording;
	}

	/** Stores a KPI range of the asset, as the threshold command does. */
	protected static KpiRangeEntity range(AssetEntity asset, String kpiId, KpiRangeSeverity severity, double lower,
		double upper) {
		// Only the limits are set afterwards; the KPI id and the severity go through the
		// constructor, and other fields keep the entity's defaults.
		KpiRangeEntity range = new KpiRangeEntity(project, asset, kpiId, severity);
		range.setLowerLimit(lower);
		range.setUpperLimit(upper);
		return save(range);
	}

	/** Persists a new entity or stores the changes of a stored one. */
	protected static <E extends AbstractEntity> E save(E entity) {
		// Any AbstractEntity goes through UserDAO's save; its result is returned so that callers
		// hold the stored instance.
		return DAOs.with(UserDAO.class, dao -> dao.save(entity));
	}

	protected static List<KpiRangeEntity> ranges(AssetEntity asset) {
		return DAOs.with(KpiRangeDAO.class, project.getRealm(), dao -> dao.getAssetRangeEntities(project, asset));
	}

	protected static List<MeasurementTreeBean> tree() {
		return new MeasurementTreeBeanProvider(project).getRootBeans();
	}

	/** The node at that path of names in the measurement tree: zip, folder, measurement. */
	protected static MeasurementTreeBean bean(String... path) {
		// Walks one level per name and descends into the children of each match; the first node
		// with a matching name wins, so duplicate names resolve to the earliest.
		List<MeasurementTreeBean> level = tree();
		MeasurementTreeBean found = null;
		for (String name : path) {
			found = level.stream().filter(bean -> name.equals(bean.getName())).findFirst()
				.orElseThrow(() -> new AssertionError("no node " + name));
			level = found.getChildren();
		}
		// With no names given, the loop never runs and null is returned.
		return found;
	}

	protected static RecordingMetaDataEntity imported(String... path) {
		return bean(path).getRecordingEntity();
	}

	protected static <V> Optional<V> value(AbstractEntity entity, RegisteredAttribute attribute, Class<V> type) {
		return DAOs.with(AttributeDAO.class, project.getRealm(),
			dao -> dao.getAttributeValue(entity, project.getProjectConfiguration(), attribute, type));
	}

	/** The stored value of a KPI (an attribute named by the KPI id), or null. */
	protected static Double kpi(AbstractEntity entity, String kpiId) {
		// The wrapper builds a Double attribute from the KPI id, so any KPI can be read without a
		// registered constant.
		return value(entity, new RegisteredAttributeWrapper(kpiId, Double.class), Double.class).orElse(null);
	}

	protected static void setValue(AbstractEntity entity, RegisteredAttribute attribute, Object value) {
		DAOs.with(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction(
			em -> dao.setAttributeValue(entity, project.getProjectConfiguration(), attribute, value)));
	}
}
