/*
 * Runs one command per process. main starts the licence environment, opens or creates the single
 * project, binds a Shiro subject, and then run dispatches on the first argument. Each handler
 * prints its results and returns whether it succeeded, which becomes exit status 0 or 1. The
 * handlers share the project, the translator and the DAO helpers. Command-line names resolve to
 * assets by URL, to tree entries by a depth-first name search, or to the newest recording with
 * that name. openProject must run before any handler, because the handlers use the bound subject
 * and the project's realm and configuration set.
 */
package de.selsavel.server;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.TemplateEntity;
import de.selsavel.server.connect.tool.SonaphoneControlProxy;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.events.KPIThresholdsChangedEvent;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.server.export.RouteExporter;
import de.selsavel.server.logic.kpi.KpiRange;
import de.selsavel.server.rest.TrapTypeCategory;
import de.selsavel.server.rest.TrapTypeDTO;
import de.selsavel.server.rest.TrapTypeService;
import de.selsavel.server.service.SonotecRecordingService;
import de.selsavel.server.sonotec.SonotecKcEnvironment;
import de.selsavel.server.sonotec.SonotecSeverityGenerator;
import de.selsavel.server.tkap.TKAPNominalSize;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.sonotec.AttributeConversion;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.SonotecKPILocalizer;
import de.selsavel.sonotec.SonotecKPIs;
import de.selsavel.sonotec.listener.SonaphoneListener;
import de.selsavel.sonotec.zipimport.MeasurementTreeBean;
import de.selsavel.sonotec.zipimport.MeasurementTreeBeanProvider;
import de.selsavel.sonotec.zipimport.SonotecKpiView;
import de.selsavel.sonotec.zipimport.importer.AssetExpertImporter;
import de.selsavel.sonotec.zipimport.importer.LevelMeterImporter;
import de.selsavel.sonotec.zipimport.importer.ViewerFileImporter;
import de.selsavel.sonotec.zipimport.importer.exception.CorruptZipFileException;
import de.selsavel.sonotec.zipimport.importer.exception.WrongImporterException;
import de.selsavel.type.PropertyUnit;
import de.selsavel.utils.BandPassUtils;
import de.selsavel.utils.KPISelectorUtils;
import de.selsavel.utils.MeasurementComparatorUtils;
import de.selsavel.utils.MeasurementSystemUtils;
import de.selsavel.utils.PermissionUtils;
import de.selsavel.utils.TKAPUtils;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The start of the program: plays the server's part for the SONOTEC code, one command per call,
 * on one project kept in the H2 database of the setting db.url.
 */
public class SonotecConsole {

	/**
	 * Serves both as the stored user's name and as the principal of the bound subject, so the two
	 * always match.
	 */
	static final String USER = "guest";

	private final CustomerProject project;
	private final UiTranslator translator = new UiTranslator();

	SonotecConsole(CustomerProject project) {
		this.project = project;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("usage: <command> [arguments]; see README.md");
			// Exit code 2 marks a usage error, distinct from 1 for a failed command.
			System.exit(2);
		}
		int status = 0;
		try {
			// Runs before the project is opened and prints whatever the initialization returns.
			System.out.println("licence service started: " + SonotecKcEnvironment.init());
			status = new SonotecConsole(openProject()).run(args) ? 0 : 1;
		} catch (RuntimeException | IOException e) {
			System.out.println("error: " + (e.getMessage() != null ? e.getMessage() : e));
			status = 1;
		} finally {
			// Runs in finally so the context and its database connections are shut down even when
			// the command fails, before System.exit ends the process.
			SpringContext.close();
		}
		System.exit(status);
	}

	/**
	 * Finds the project, or on the first run creates the realm, the project with its configuration
	 * set and the user guest; binds guest as the current Shiro subject.
	 */
	static CustomerProject openProject() {
		// Takes the project with the lowest id. Only on an empty database does the fallback run,
		// creating the realm, the guest user and the project through the same DAO and registering
		// KPIs for the new project.
		CustomerProject project = DAOs.with(UserDAO.class, dao -> dao.getEm()
			.createQuery("select p from CustomerProject p order by p.id", CustomerProject.class)
			.setMaxResults(1).getResultStream().findFirst().orElseGet(() -> {
				CustomerManager realm = dao.save(new CustomerManager());
				dao.save(new SelsavelUser(USER, realm));
				CustomerProject created = dao.save(new CustomerProject("SONOTEC", realm));
				SonotecKPIs.registerKpis(created);
				return created;
			}));
		// The subject is built as already authenticated with a guest principal, without checking
		// credentials. It is bound to the current thread only, so commands must run on this
		// thread.
		SecurityUtils.setSecurityManager(new DefaultSecurityManager());
		Subject subject = new Subject.Builder()
			.principals(new SimplePrincipalCollection(USER, "console")).authenticated(true).buildSubject();
		ThreadContext.bind(subject);
		return project;
	}

	boolean run(String[] args) throws IOException {
		// Drops the command word, so handlers see just their own arguments: "kpis url 3" gives a =
		// ["url", "3"].
		String[] a = Arrays.copyOfRange(args, 1, args.length);
		switch (args[0]) {
		case "import":
			// The flag is recognised only as the second argument, right after the zip path.
			return importZip(new File(arg(a, 0)), a.length > 1 && a[1].equals("--any-project"));
		case "tree":
			new MeasurementTreeBeanProvider(project).getRootBeans().forEach(bean -> printBean(bean, ""));
			return true;
		case "delete":
			return delete(arg(a, 0));
		case "asset":
			return createAsset(a);
		case "show":
			return show(arg(a, 0));
		case "assign":
			return assign(a);
		case "reference":
			return reference(a);
		case "kpis":
			// History defaults to 0 when no second argument is given.
			return kpis(asset(arg(a, 0)), a.length > 1 ? Integer.parseInt(a[1]) : 0);
		case "units":
			MeasurementSystem ms = MeasurementSystem.valueOf(arg(a, 0));
			// Stores the chosen system on the current user, then prints the system the project now
			// resolves, as a read-back.
			setAttribute(security.Subjects.getCurrentUser(), SonotecAttributes.MEASUREMENT_SYSTEM, ms.getUrl());
			System.out.println("measurement system: " + new MeasurementSystemUtils().getCurrentMeasurementSystem(project));
			return true;
		case "threshold":
			return threshold(a);
		case "severity":
			return severity(a);
		case "export":
			List<String> errors = new RouteExporter(project).export(arg(a, 0), Path.of(arg(a, 1)));
			System.out.println("exported " + a[0] + " to " + a[1] + ", problems: " + errors);
			// The command succeeds only when the exporter reports no problems.
			return errors.isEmpty();
		case "template":
			return template(asset(arg(a, 0)), arg(a, 1));
		case "copy":
			return copy(asset(arg(a, 0)), asset(arg(a, 1)));
		case "traptype":
			return traptype(a);
		case "tkap":
			return tkap(a);
		case "kpi-table":
			SonotecKPIs.getKpiTable().forEach((group, kpis) -> kpis.forEach(kpi -> System.out.println(group + " "
				+ kpi.getKpi() + " category=" + kpi.getCategory() + " unit=" + kpi.getUnit().getFormula() + " dark="
				+ kpi.getDisplayColorForDarkTheme() + " light=" + kpi.getDisplayColorForLightTheme())));
			System.out.println("categories: " + SonotecKPIs.getKpiCategories());
			return true;
		case "licence":
			return licence(a);
		case "spectrogram":
			return spectrogram(recording(arg(a, 0)));
		case "sonaphone":
			return sonaphone(arg(a, 0), Arrays.copyOfRange(a, 1, a.length));
		default:
			// main catches this, prints the message and exits with status 1.
			throw new IllegalArgumentException("unknown command " + args[0]);
		}
	}

	/**
	 * The index is 0-based but the message is 1-based, so arg(a, 0) on an empty array reports
	 * "missing argument 1".
	 */
	private static String arg(String[] a, int i) {
		if (a.length <= i) {
			throw new IllegalArgumentException("missing argument " + (i + 1));
		}
		return a[i];
	}

	/** Unpacks the zip into a temp folder and hands it to the importer its marker file names. */
	boolean importZip(File zip, boolean anyProject) throws IOException {
		Path dir = Files.createTempDirectory("sonotec-import");
		int entries = 0;
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			// The counter goes up after each entry, so it ends as the number of entries read.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; entries++) {
				// After normalizing, an entry such as "../x" lands outside the temp folder; the
				// check rejects it before anything is written.
				Path target = dir.resolve(entry.getName()).normalize();
				if (!target.startsWith(dir)) {
					throw new CorruptZipFileException("entry outside the zip: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parent folders are created here too, because archives need not list
					// directory entries.
					Files.createDirectories(target.getParent());
					// Copies only the current entry's bytes from the stream. A duplicate entry
					// name fails with FileAlreadyExistsException.
					Files.copy(in, target);
				}
			}
		} catch (java.util.zip.ZipException e) {
			throw new CorruptZipFileException(e);
		}
		// ZipInputStream gives no entries for a file that is not a zip, so zero entries is treated
		// as not a zip; an empty archive is rejected the same way.
		if (entries == 0) {
			throw new CorruptZipFileException(zip.getName() + " is not a zip");
		}
		File folder = dir.toFile();
		boolean result;
		// Marker files are checked only at the top of the unpacked folder and in this order, so an
		// archive with several markers goes to the first matching importer.
		if (new File(folder, "data_records.xml").isFile()) {
			result = new LevelMeterImporter(project).importFromTempDir(folder, zip.getName());
		} else if (new File(folder, "export.xml").isFile()) {
			result = new ViewerFileImporter(project).importFromTempDir(folder, zip.getName());
		} else if (new File(folder, "routes.xml").isFile()) {
			// Only this importer receives the --any-project flag.
			result = new AssetExpertImporter(project, anyProject).importFromTempDir(folder, zip.getName());
		} else {
			throw new WrongImporterException(zip.getName() + " holds no SONAPHONE export");
		}
		System.out.println("imported " + zip.getName() + ": " + result);
		return result;
	}

	/**
	 * Recursive: each level is indented two spaces more, and fields that are null are left out of
	 * the line.
	 */
	private void printBean(MeasurementTreeBean bean, String indent) {
		MeasurementApplication app = bean.getApplication();
		System.out.println(indent + bean.getType() + " " + bean.getName()
			+ (bean.getCreationTime() != null ? " created=" + bean.getCreationTime() : "")
			+ (bean.getDuration() != null ? " duration=" + bean.getDuration() : "")
			+ (bean.getCreator() != null ? " creator=" + bean.getCreator() : "")
			+ (app != null ? " application=" + app.getName(translator) : ""));
		bean.getChildren().forEach(child -> printBean(child, indent + "  "));
	}

	/**
	 * Depth-first pre-order search. When names repeat, the first match wins, and an earlier root's
	 * whole subtree is searched before later roots.
	 */
	private Optional<MeasurementTreeBean> findBean(List<MeasurementTreeBean> beans, String name) {
		for (MeasurementTreeBean bean : beans) {
			if (name.equals(bean.getName())) {
				return Optional.of(bean);
			}
			Optional<MeasurementTreeBean> found = findBean(bean.getChildren(), name);
			if (found.isPresent()) {
				return found;
			}
		}
		return Optional.empty();
	}

	private MeasurementTreeBean bean(MeasurementTreeBeanProvider provider, String name) {
		return findBean(provider.getRootBeans(), name)
			.orElseThrow(() -> new IllegalArgumentException("no imported zip, folder or measurement " + name));
	}

	/**
	 * The literal "--all" deletes every measurement, so an entry named "--all" cannot be deleted
	 * on its own.
	 */
	boolean delete(String name) {
		MeasurementTreeBeanProvider provider = new MeasurementTreeBeanProvider(project);
		if (name.equals("--all")) {
			provider.deleteAllMeasurements();
		} else {
			provider.deleteBean(bean(provider, name));
		}
		System.out.println("deleted " + name);
		return true;
	}

	/**
	 * Looks the URL up within the project's realm and throws when nothing matches.
	 */
	AssetEntity asset(String url) {
		return DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.getAsset(url))
			.orElseThrow(() -> new IllegalArgumentException("unknown asset " + url));
	}

	/** The newest recording of that name, imported or assigned to an asset. */
	RecordingMetaDataEntity recording(String name) {
		// Ordering by descending id makes the newest of several same-named recordings win.
		return DAOs.with(UserDAO.class, dao -> dao.getEm().createQuery(
			"select r from RecordingMetaDataEntity r where r.name = :name and r.project = :project order by r.id desc",
			RecordingMetaDataEntity.class).setParameter("name", name).setParameter("project", project)
			.setMaxResults(1).getResultStream().findFirst())
			.orElseThrow(() -> new IllegalArgumentException("unknown recording " + name));
	}

	/**
	 * Writes the value against the project's configuration set inside one DAO transaction.
	 */
	private <V> void setAttribute(AbstractEntity entity, RegisteredAttribute attribute, V value) {
		DAOs.with(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction(
			em -> dao.setAttributeValue(entity, project.getProjectConfiguration(), attribute, value)));
	}

	boolean createAsset(String[] a) {
		String name = arg(a, 0);
		// The second argument is tried as a URL first and then as an enum constant name; valueOf
		// throws for anything else.
		MeasurementApplication app = Optional.ofNullable(MeasurementApplication.fromUrl(arg(a, 1)))
			.orElseGet(() -> MeasurementApplication.valueOf(a[1]));
		AssetEntity parent = null;
		TemplateEntity template = null;
		// Options are read in pairs from index 2. Unknown option names are skipped together with
		// their value, and a repeated option keeps its last value.
		for (int i = 2; i < a.length; i += 2) {
			if (a[i].equals("--parent")) {
				parent = asset(arg(a, i + 1));
			} else if (a[i].equals("--template")) {
				String templateName = arg(a, i + 1);
				// Takes the template with the highest id among those with this name.
				template = DAOs.with(UserDAO.class, dao -> dao.getEm().createQuery(
					"select t from TemplateEntity t where t.name = :name order by t.id desc", TemplateEntity.class)
					.setParameter("name", templateName).setMaxResults(1).getResultStream().findFirst())
					.orElseThrow(() -> new IllegalArgumentException("unknown template " + templateName));
			}
		}
		AssetEntity asset = new SonotecAssetService(project).createAsset(parent, name, app, template);
		System.out.println("created asset " + asset.getUrl() + " " + asset.getDefaultName());
		return true;
	}

	boolean show(String key) {
		AbstractEntity entity;
		// Keys with the asset URL prefix are assets. Any other key is a tree entry that has a
		// folder entity, or else the newest recording with that name, which throws when there is
		// none.
		if (key.startsWith(AssetEntity.URL_PREFIX)) {
			entity = asset(key);
		} else {
			MeasurementTreeBean bean = findBean(new MeasurementTreeBeanProvider(project).getRootBeans(), key)
				.orElse(null);
			entity = bean != null && bean.getFolderEntity() != null ? bean.getFolderEntity() : recording(key);
		}
		System.out.println(entity.getClass().getSimpleName() + " " + key);
		// Prints only the attributes that have a value, first the product attributes and then the
		// core ones.
		DAOs.consumeWith(AttributeDAO.class, project.getRealm(), dao -> {
			for (RegisteredAttribute attr : SonotecAttributes.values()) {
				printValue(dao, entity, attr);
			}
			for (RegisteredAttribute attr : Attributes.CoreAttribute.values()) {
				printValue(dao, entity, attr);
			}
		});
		// Only assets also get the registry's static attributes and their list of recordings.
		if (entity instanceof AssetEntity asset) {
			SonotecAttributeRegistry registry = new SonotecAttributeRegistry();
			for (SonotecAttributeRegistry.StaticAttribute attr : SonotecAttributeRegistry.StaticAttribute.values()) {
				Object value = registry.getAttributeValue(attr, asset, Object.class).orElse(null);
				System.out.println("  " + registry.getAttributeNameTranslation(attr.getAttribute()) + " = "
					+ (value instanceof MeasurementApplication app ? app.getName(translator) : value));
			}
			SpringContext.getBean(SonotecRecordingService.class).getRecordingsForAsset(asset)
				.forEach(rec -> System.out.println("  recording " + rec.getName() + " " + rec.getRecordingDateTime()));
		}
		return true;
	}

	/**
	 * Binary values print their MIME type and byte count instead of their content.
	 */
	private void printValue(AttributeDAO dao, AbstractEntity entity, RegisteredAttribute attr) {
		dao.getAttributeValue(entity, project.getProjectConfiguration(), attr, attr.getValueClass())
			.ifPresent(value -> System.out.println("  " + attr.getUrl() + " = " + (value instanceof BinaryValueEntity b
				? b.getMimeType() + " " + b.getBlockValues().length + " bytes"
				: value instanceof RecordingMetaDataEntity r ? "recording " + r.getName() : value)));
	}

	boolean assign(String[] a) {
		AssetEntity asset = asset(arg(a, 0));
		// Called only to require at least one measurement name; the return value is unused.
		arg(a, 1);
		FoldersAndMeasurementsService service = new FoldersAndMeasurementsService(project);
		List<MeasurementTreeBean> roots = new MeasurementTreeBeanProvider(project).getRootBeans();
		List<RecordingMetaDataEntity> recordings = new ArrayList<>();
		// Every name is resolved before anything is assigned, so one unknown name aborts the
		// command with no change made.
		for (String name : Arrays.copyOfRange(a, 1, a.length)) {
			MeasurementTreeBean bean = findBean(roots, name)
				.orElseThrow(() -> new IllegalArgumentException("no imported folder or measurement " + name));
			if (bean.getRecordingEntity() != null) {
				recordings.add(bean.getRecordingEntity());
			} else {
				// A folder contributes the recordings of its direct children only, one level deep.
				bean.getChildren().forEach(child -> recordings.add(child.getRecordingEntity()));
			}
		}
		boolean result = service.assignMultipleRecordingsToAsset(recordings, asset);
		System.out.println("assigned " + recordings.size() + " recording(s) to " + asset.getUrl() + ": " + result);
		return result;
	}

	boolean reference(String[] a) {
		AssetEntity asset = asset(arg(a, 0));
		SonotecRecordingService service = SpringContext.getBean(SonotecRecordingService.class);
		List<RecordingMetaDataEntity> recordings = service.getRecordingsForAsset(asset);
		// "--remove" clears the reference, another second argument picks a recording assigned to
		// the asset by name, and with no second argument the command only prints.
		if (a.length > 1 && a[1].equals("--remove")) {
			service.removeReferenceRecordingForAsset(asset, project);
		} else if (a.length > 1) {
			service.setReferenceRecordingForAsset(asset, recordings.stream().filter(r -> a[1].equals(r.getName()))
				.findFirst().orElseThrow(() -> new IllegalArgumentException("no recording " + a[1] + " on the asset")),
				project);
		}
		System.out.println("reference: " + service.getReferenceRecordingForAsset(asset, project)
			.map(RecordingMetaDataEntity::getName).orElse("none"));
		Optional<SonotecAudioMode> mode = service.getAudioMode(asset, project);
		System.out.println("audio mode: " + mode.map(m -> m.getName(translator)).orElse("-"));
		System.out.println("sample rate: " + service.getSampleRate(asset, project).map(String::valueOf).orElse("-"));
		System.out.println("sensor: " + service.getSensorModel(asset, project).map(SonotecSensor::name).orElse("-"));
		// An absent audio mode is passed on as null.
		System.out.println("band pass Hz: " + BandPassUtils.getBandPassLimits(asset, project, mode.orElse(null))
			.map(Arrays::toString).orElse("-") + ", kHz: " + BandPassUtils.getBandPassLimitsAsKhz(asset, project,
				mode.orElse(null)).map(Arrays::toString).orElse("-"));
		for (RecordingMetaDataEntity rec : recordings) {
			System.out.println("recording " + rec.getName() + " consistent: "
				+ MeasurementComparatorUtils.isMeasurementConsistent(project, asset, rec) + " differs in: "
				+ MeasurementComparatorUtils.getMeasurementInconsistencies(project, asset, rec).stream()
					.map(RegisteredAttribute::getUrl).toList());
		}
		return true;
	}

	boolean kpis(AssetEntity asset, int history) {
		// Uses the KPIs configured on the asset, or none when nothing is configured.
		List<String> ids = Arrays.asList(SonotecAttributes.getConfiguredKpis(asset, project).orElse(new String[0]));
		MeasurementSystem ms = new MeasurementSystemUtils().getCurrentMeasurementSystem(project);
		SonotecKpiView.KpiLoadResult result = new SonotecKpiView(project).loadKpis(asset, ids, history);
		System.out.println("recordings: " + result.recordingSize() + ", actual: "
			+ result.getActualRecording().map(RecordingMetaDataEntity::getName).orElse("-"));
		for (SonotecKpiView.KpiBean bean : result) {
			StringBuilder line = new StringBuilder(SonotecKPILocalizer.localizeKPI(translator, bean.getKpiId(), ms, true));
			// Numeric values are converted into the current measurement system using each KPI's
			// unit; other values print as they are.
			bean.getValues().forEach((rec, value) -> line.append(" ").append(rec.getName()).append("=").append(
				value instanceof Number n ? new MeasurementSystemUtils().convertValueToMeasurementSystem(ms,
					SonotecKPIs.getUnitForKPI(bean.getKpiId()), n.doubleValue()) : value));
			// A reference value is appended only when the load result has a reference recording.
			if (result.hasReferenceRecording()) {
				line.append(" reference=").append(result.getReferenceMeasurementValues().get(bean.getKpiId()));
			}
			System.out.println(line);
		}
		System.out.println("hidden KPIs: " + new KPISelectorUtils(project).calculateHiddenKPIsForAsset(asset).stream()
			.map(SonotecKPIs.KpiConfig::getKpi).sorted().toList());
		return true;
	}

	boolean threshold(String[] a) {
		AssetEntity asset = asset(arg(a, 0));
		// Arguments are the asset URL, the KPI id, a severity constant name, then the lower and
		// upper limits. A bad name or number throws before anything is saved.
		KpiRangeEntity range = new KpiRangeEntity(project, asset, arg(a, 1), KpiRange.KpiRangeSeverity.valueOf(arg(a, 2)));
		range.setLowerLimit(Double.parseDouble(arg(a, 3)));
		range.setUpperLimit(Double.parseDouble(arg(a, 4)));
		DAOs.with(UserDAO.class, dao -> dao.save(range));
		// Posted after the save, so listeners see the stored range.
		BusProvider.get().post(new KPIThresholdsChangedEvent());
		System.out.println("range " + a[1] + " " + a[2] + " [" + a[3] + ", " + a[4] + "] stored for " + asset.getUrl());
		return true;
	}

	boolean severity(String[] a) {
		AssetEntity asset = asset(arg(a, 0));
		String refVar = null;
		// Options are read in pairs. --state is stored right away, before the generator exists,
		// while --refvar is only handed to the generator.
		for (int i = 1; i < a.length; i += 2) {
			if (a[i].equals("--state")) {
				setAttribute(asset, SonotecAttributes.KPI_SEVERITY_STATE, arg(a, i + 1));
			} else if (a[i].equals("--refvar")) {
				refVar = arg(a, i + 1);
			}
		}
		UserInteractionController controller = new UserInteractionController(project);
		controller.setCurrentAsset(asset);
		// try-with-resources closes the generator once the printing is done.
		try (SonotecSeverityGenerator generator = new SonotecSeverityGenerator(controller)) {
			if (refVar != null) {
				generator.setCurrentRefVar(refVar);
			}
			System.out.println("severity state: " + generator.getAssetKpiSeverityState(asset));
			System.out.println("reference variable: " + SonotecAttributes.getReferenceVariable(project, asset).orElse("-"));
			generator.getOptionalMaxSeverity(asset).ifPresent(s -> System.out.println("worst KPI: " + s.getKpi()));
			System.out.println("priority: " + generator.getPriorityClass(asset));
		}
		return true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	boolean template(AssetEntity asset, String name) {
		// The template is saved first so it can carry attribute values. Each adapter found by
		// ServiceLoader copies its value from the asset; an absent value prints null and is not
		// stored.
		TemplateEntity template = DAOs.with(UserDAO.class, dao -> dao.save(new TemplateEntity(name, project.getRealm())));
		for (CopyActionAdapter adapter : ServiceLoader.load(CopyActionAdapter.class)) {
			Optional<?> value = adapter.getTemplateAttributeValue(asset, project.getProjectConfiguration());
			value.ifPresent(v -> setAttribute(template, adapter.getTemplateAttribute(), v));
			System.out.println(adapter.getTemplateAttribute().getUrl() + " = " + value.orElse(null));
		}
		System.out.println("template " + name + " made from " + asset.getUrl());
		return true;
	}

	@SuppressWarnings("rawtypes")
	boolean copy(AssetEntity from, AssetEntity to) {
		// All adapters copy inside one transaction of a single DAO, and each result is printed.
		DAOs.consumeWith(ConfigurationDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
			for (CopyActionAdapter adapter : ServiceLoader.load(CopyActionAdapter.class)) {
				System.out.println(adapter.getTemplateAttribute().getUrl() + " copied: "
					+ adapter.copy(from, to, dao, project.getProjectConfiguration()));
			}
		}));
		return true;
	}

	boolean traptype(String[] a) {
		TrapTypeService service = new TrapTypeService();
		switch (arg(a, 0)) {
		case "list":
			service.getTrapTypes().forEach(SonotecConsole::printTrapType);
			return true;
		case "create":
			Optional<TrapTypeDTO> created = service.createTrapType(arg(a, 1), arg(a, 2), category(arg(a, 3)));
			created.ifPresent(SonotecConsole::printTrapType);
			return created.isPresent();
		case "update":
			// Builds a whole DTO from the arguments: id, manufacturer, model and category URL.
			TrapTypeDTO dto = new TrapTypeDTO(Long.parseLong(arg(a, 1)), arg(a, 2), arg(a, 3), category(arg(a, 4)));
			service.updateTrapType(dto);
			printTrapType(dto);
			return true;
		case "delete":
			service.deleteTrapType(Long.parseLong(arg(a, 1)));
			System.out.println("deleted " + a[1]);
			return true;
		case "assign":
			// Arguments are the asset URL and then the trap type id, which is stored against the
			// asset's UUID.
			service.setAssignment(asset(arg(a, 1)).getUUID(), Long.parseLong(arg(a, 2)));
			System.out.println("assigned " + a[2] + " to " + a[1]);
			return true;
		case "show":
			Optional<TrapTypeDTO> assigned = service.getAssignedTrapType(asset(arg(a, 1)).getUUID());
			System.out.println(assigned.isPresent() ? "assigned:" : "no trap type assigned");
			assigned.ifPresent(SonotecConsole::printTrapType);
			return true;
		default:
			throw new IllegalArgumentException("unknown traptype command " + a[0]);
		}
	}

	private static TrapTypeCategory category(String url) {
		return TrapTypeCategory.fromUrl(url).orElseThrow(() -> new IllegalArgumentException("unknown category " + url));
	}

	private static void printTrapType(TrapTypeDTO dto) {
		System.out.println(dto.getId() + " " + dto.getManufacturer() + " " + dto.getModel() + " " + dto.getType());
	}

	boolean tkap(String[] a) {
		// The pressure is read in the pressure unit of the given measurement system, which is the
		// bar unit converted to that system.
		double pressure = Double.parseDouble(arg(a, 0));
		MeasurementSystem ms = MeasurementSystem.valueOf(arg(a, 1));
		MeasurementSystemUtils msUtils = new MeasurementSystemUtils();
		PropertyUnit pressureUnit = msUtils.convertToMeasurementSystem(ms, PropertyUnit.BAR);
		System.out.println("expected outside temperature: "
			+ TKAPUtils.calcExpectedOutsideTempFromPressure(msUtils, ms, pressure) + " "
			+ msUtils.convertToMeasurementSystem(ms, PropertyUnit.CelsiusDegree).getFormula());
		// The steam loss part runs only with more than two arguments. It then also needs a DN, a
		// category URL and the values passed to the per-year and cost calculations.
		if (a.length > 2) {
			TKAPNominalSize dn = Arrays.stream(TKAPNominalSize.values()).filter(s -> s.getDn().equals(a[2])).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("unknown DN " + a[2]));
			double orifice = TKAPUtils.getSteamTrapOrificeSizeValue(dn, category(arg(a, 3)));
			// Converts the pressure from the system's pressure unit to PSI before the steam loss
			// is calculated.
			double psi = PropertyUnit.convert((float) pressure, pressureUnit, PropertyUnit.PSI);
			double perHour = TKAPUtils.calcSteamLossPerHour(psi, orifice, 1, 1);
			double perYear = TKAPUtils.calcSteamLossPerYear(perHour, Double.parseDouble(arg(a, 4)));
			System.out.println("DN " + dn.getDn() + " (" + dn.getNps() + ") orifice size: " + orifice + " mm");
			System.out.println("steam loss per hour: " + perHour + ", per year: " + perYear + ", cost per year: "
				+ TKAPUtils.calcSteamCostPerYear(perYear, Double.parseDouble(arg(a, 5))));
		}
		return true;
	}

	boolean licence(String[] a) {
		// "activate" needs a key and "deactivate" needs none; any other input only prints the
		// status.
		if (a.length > 0 && a[0].equals("activate")) {
			System.out.println("activated: " + SonotecKcEnvironment.activate(arg(a, 1)));
		} else if (a.length > 0 && a[0].equals("deactivate")) {
			System.out.println("deactivated: " + SonotecKcEnvironment.deactivate());
		}
		System.out.println("TKAP: " + PermissionUtils.canUseTKAP() + ", data suite desktop: "
			+ PermissionUtils.hasDataSuiteDesktop() + ", data suite server: " + PermissionUtils.hasDataSuiteServer()
			+ ", full access: " + PermissionUtils.hasFullAccess() + ", projects: " + SonotecKcEnvironment.canUseProjects()
			+ ", measurement point limit: '" + SonotecKcEnvironment.getMeasurementPointLimit() + "'");
		return true;
	}

	boolean spectrogram(RecordingMetaDataEntity recording) {
		BinaryValueEntity spec = read(recording, Attributes.CoreAttribute.Spectrogram, BinaryValueEntity.class)
			.orElseThrow(() -> new IllegalArgumentException("recording " + recording.getName() + " has no spectrogram"));
		// A missing count or size defaults to 0; both are narrowed to int for wrapping.
		long count = read(spec, Attributes.CoreAttribute.SampleCount, Long.class).orElse(0L);
		long size = read(spec, Attributes.CoreAttribute.SampleSize, Long.class).orElse(0L);
		AttributeConversion.SpectrogramInfo info = AttributeConversion.wrapSpectrogram(spec, (int) count, (int) size);
		System.out.println("spectrogram " + count + " x " + size + " min=" + info.getAbsMin() + " max="
			+ info.getAbsMax() + " view=[" + info.getDefaultViewMin() + ", " + info.getDefaultViewMax() + "]");
		return true;
	}

	/**
	 * Opens one DAO call for each value read.
	 */
	private <V> Optional<V> read(AbstractEntity entity, RegisteredAttribute attr, Class<V> type) {
		return DAOs.with(AttributeDAO.class, project.getRealm(),
			dao -> dao.getAttributeValue(entity, project.getProjectConfiguration(), attr, type));
	}

	/** Drives the device stand-in through one session with the route files and prints what the listener reports. */
	boolean sonaphone(String toolId, String... files) throws IOException {
		// At least one route file is required after the tool id.
		if (files.length == 0) {
			throw new IllegalArgumentException("missing argument 2: a route file");
		}
		List<String> names = new ArrayList<>();
		List<byte[]> routes = new ArrayList<>();
		// Only the file name, without its directory, is used as the route name. Every file is read
		// before connecting, so a missing file fails before anything is sent.
		for (String file : files) {
			names.add(Path.of(file).getFileName().toString());
			routes.add(Files.readAllBytes(Path.of(file)));
		}
		SonaphoneControlProxy proxy = new SonaphoneControlProxy(toolId);
		SonaphoneListener listener = new SonaphoneListener(SecurityUtils.getSubject(), proxy,
			msg -> System.out.println("message: " + msg));
		// The listener is added before connect so it sees the connection event.
		proxy.addListener(listener);
		proxy.connect();
		System.out.println("connected: " + listener.isConnected());
		proxy.sendRouteList(names);
		System.out.println("route list: " + listener.getRouteList());
		// Each route is sent and finished before the listener is asked for the route's name and
		// size.
		for (int i = 0; i < names.size(); i++) {
			proxy.sendRoute(names.get(i), routes.get(i));
			proxy.finishRouteTransfer(names.get(i));
			System.out.println("route " + listener.getRouteName() + ": " + listener.getRoute().length + " bytes");
		}
		// Ends the session with a tool error and a disconnect, then prints the connection state
		// again.
		proxy.sendToolError("battery low");
		proxy.disconnect(false, "done");
		System.out.println("connected: " + listener.isConnected());
		return true;
	}
}
