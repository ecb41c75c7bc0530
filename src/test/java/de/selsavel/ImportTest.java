/*
 * Feeds LevelMeter, viewer-file and AssetExpert sample folders, copied by the fixture and often
 * edited first, to the three importers, then checks what is stored: KPIs, measurement attributes,
 * binary blocks, galleries, routes and severity states. Tests find imported recordings by their
 * path of names in the measurement tree, or through the recording service when a route import
 * attaches them to assets. Other tests break the samples on purpose, with bad XML, a wrong project
 * id, missing blocks or paths out of the folder, and check that the importers refuse the import or
 * skip the broken part.
 */
package de.selsavel;

import static de.selsavel.sonotec.SonotecAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SonotecSensor;
import de.selsavel.server.SonotecSeverityState;
import de.selsavel.server.SpringContext;
import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.attributes.Attributes.CoreAttribute;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.service.SonotecRecordingService;
import de.selsavel.sonotec.zipimport.SonotecMediaKey;
import de.selsavel.sonotec.zipimport.importer.AssetExpertImporter;
import de.selsavel.sonotec.zipimport.importer.LevelMeterImporter;
import de.selsavel.sonotec.zipimport.importer.ViewerFileImporter;
import de.selsavel.sonotec.zipimport.importer.exception.ImporterException;
import de.selsavel.sonotec.zipimport.importer.exception.WrongProjectException;
import de.selsavel.sonotec.zipimport.importer.exception.ZipParseException;
import de.selsavel.zipimport.MediaMetaKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The three kinds of SONAPHONE zip, unpacked into a folder, and the rules of their import. */
class ImportTest extends Fixture {

	@Test
	void levelMeterZip() throws Exception {
		Path dir = sample("levelmeter");
		// importFromTempDir takes the unpacked folder and the zip name; that name becomes the root
		// node the lookups below start from.
		assertTrue(new LevelMeterImporter(project).importFromTempDir(dir.toFile(), "lm.zip"));
		// The path is the zip name, the folder, then the measurement, as bean() walks the tree.
		RecordingMetaDataEntity pump = imported("lm.zip", "Pump hall", "Pump A");
		assertEquals(42.5, kpi(pump, "st:Leq"));
		assertEquals(61.2, kpi(pump, "st:Lpk"));
		assertEquals("tester", value(pump, MEASUREMENT_USERNAME, String.class).orElseThrow());
		assertEquals(MeasurementApplication.MACHINE_CHECK.getUrl(), value(pump, MEASUREMENT_APPLICATION, String.class).orElseThrow());
		assertEquals(SonotecSensor.BS10.getUrl(), value(pump, SENSOR_MODEL, String.class).orElseThrow());
		// Each value() call names the Java type the attribute is read as: Long for the sample
		// rate, Double for the limits and frequencies.
		assertEquals(16000L, value(pump, CHANNEL_SAMPLERATE, Long.class).orElseThrow());
		// a LevelMeter zip gives phase vocoder limits in kHz; they are stored in Hz
		assertEquals(SonotecAudioMode.PHASE_VOCODER.getUrl(), value(pump, AUDIO_MODE, String.class).orElseThrow());
		assertEquals(20000.0, value(pump, BANDPASS_LOWER_LIMIT, Double.class).orElseThrow());
		assertEquals(40000.0, value(pump, BANDPASS_UPPER_LIMIT, Double.class).orElseThrow());
		// The colour map is stored as JSON text; only one colour entry is checked.
		assertTrue(value(pump, COLORMAP_JSON, String.class).orElseThrow().contains("\"000080\""));
		BinaryValueEntity spectrogram = value(pump, CoreAttribute.Spectrogram, BinaryValueEntity.class).orElseThrow();
		assertEquals(4 * 8 * 8, spectrogram.getBlockValues().length); // FLOAT samples stored as doubles
		// The wave signal is stored byte for byte as the sample's audio.wav.
		assertArrayEquals(Files.readAllBytes(dir.resolve("records/r1/1/audio.wav")),
			value(pump, CoreAttribute.WaveSignal, BinaryValueEntity.class).orElseThrow().getBlockValues());
		assertTrue(value(pump, SOUNDLEVEL_L_T, BinaryValueEntity.class).isPresent());
		// The image gallery belongs to the recording, while the text-note gallery belongs to its
		// folder node.
		assertEquals(1, pump.getGallery(SonotecMediaKey.IMAGE.getKey()).orElseThrow().getItems().size());
		assertEquals(1, bean("lm.zip", "Pump hall").getFolderEntity().getGallery(SonotecMediaKey.TEXTNOTE.getKey())
			.orElseThrow().getItems().size());
		RecordingMetaDataEntity valve = imported("lm.zip", "Pump hall", "Valve B");
		assertNull(kpi(valve, "st:Lmin")); // an empty value is skipped
		assertEquals(21.5, kpi(valve, "st:Tmin"));
		// Each measurement keeps its own settings; Valve B's heterodyne frequency is checked
		// separately from the pump's values.
		assertEquals(38000.0, value(valve, HETERODYNE_CENTERFREQUENCY, Double.class).orElseThrow());
	}

	@Test
	void viewerFileZip() throws Exception {
		assertTrue(new ViewerFileImporter(project).importFromTempDir(sample("viewerfile").toFile(), "vf.zip"));
		// Viewer-file measurements are named by a German UI text with a running number, so the
		// lookup builds the same name.
		UiTranslator translator = new UiTranslator(Locale.GERMAN);
		RecordingMetaDataEntity trap = imported("vf.zip", "Boiler room", translator.text("steamexpert.importer.measurement", 1));
		assertEquals(MeasurementApplication.STEAMTRAP_CHECK.getUrl(), value(trap, MEASUREMENT_APPLICATION, String.class).orElseThrow());
		assertEquals(47.5, kpi(trap, "st:Leq"));
		assertEquals(30.0, kpi(trap, "st:deltaT")); // DeltaT is stored as deltaT
		assertEquals(6.0, value(trap, TKAP_P1, Double.class).orElseThrow());
		assertEquals(0.6, value(trap, TKAP_E2, Double.class).orElseThrow());
		assertEquals(40000.0, value(trap, HETERODYNE_CENTERFREQUENCY, Double.class).orElseThrow());
		assertEquals(30L, value(trap, GAIN_AMOUNT, Long.class).orElseThrow());
		assertEquals(SonotecSensor.BS20.getUrl(), value(trap, SENSOR_MODEL, String.class).orElseThrow());
		assertTrue(value(trap, CoreAttribute.Spectrogram, BinaryValueEntity.class).isPresent());
		assertEquals(1, trap.getGallery(SonotecMediaKey.IMAGE.getKey()).orElseThrow().getItems().size());
		// The second measurement of the same folder is numbered 2 and has a different application.
		RecordingMetaDataEntity bearing = imported("vf.zip", "Boiler room", translator.text("steamexpert.importer.measurement", 2));
		assertEquals(MeasurementApplication.BEARING_CHECK.getUrl(), value(bearing, MEASUREMENT_APPLICATION, String.class).orElseThrow());
		// a viewer file gives phase vocoder limits in Hz
		assertEquals(20000.0, value(bearing, BANDPASS_LOWER_LIMIT, Double.class).orElseThrow());
		assertEquals(40000.0, value(bearing, BANDPASS_UPPER_LIMIT, Double.class).orElseThrow());
	}

	@Test
	void assetExpertZip() throws Exception {
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		AssetEntity trap = asset("Trap", MeasurementApplication.STEAMTRAP_CHECK);
		// With false, the project id in routes.xml must match the current project, which
		// routeSample ensures; assetExpertRouteOfAnotherProject passes true to import a foreign
		// one.
		assertTrue(new AssetExpertImporter(project, false).importFromTempDir(routeSample(pump, trap).toFile(), "ae.zip"));
		// The route is found by the name routeSample gave it.
		RouteEntity route = DAOs.with(RouteDAO.class, project.getRealm(), dao -> dao.findRoute(project, "Route " + pump.getId())).orElseThrow();
		// Route items keep the sample's order: pump first, then trap.
		assertEquals(List.of(pump.getUrl(), trap.getUrl()), route.getItems().stream().map(i -> i.getAsset().getUrl()).toList());
		// rating mode "limits" rates by thresholds whatever the damage state; any other takes the damage state
		assertEquals(SonotecSeverityState.OKAY.getUrl(), value(pump, KPI_SEVERITY_STATE, String.class).orElseThrow());
		assertEquals(SonotecSeverityState.THRESHOLDS.getUrl(), value(trap, KPI_SEVERITY_STATE, String.class).orElseThrow());
		SonotecRecordingService recordings = SpringContext.getBean(SonotecRecordingService.class);
		List<RecordingMetaDataEntity> recs = recordings.getRecordingsForAsset(pump); // the undone measurement is skipped
		// The expected name joins the pump's id with text taken from the sample.
		assertEquals(List.of(pump.getId() + "2024-05-02T10:00:001"), recs.stream().map(RecordingMetaDataEntity::getName).toList());
		RecordingMetaDataEntity rec = recs.get(0);
		assertEquals(48.2, kpi(rec, "st:Leq")); // written with a decimal comma
		assertEquals(15.0, kpi(rec, "st:deltaT")); // |T1 - T2|
		assertEquals(20000.0, value(rec, BANDPASS_LOWER_LIMIT, Double.class).orElseThrow()); // given upper first
		assertEquals(40000.0, value(rec, BANDPASS_UPPER_LIMIT, Double.class).orElseThrow());
		assertEquals(0.8, value(rec, TKAP_E1, Double.class).orElseThrow());
		assertTrue(value(rec, CoreAttribute.Spectrogram, BinaryValueEntity.class).isPresent());
		assertTrue(value(rec, COLORMAP_JSON, String.class).orElseThrow().contains("#ff000080"));
		assertEquals(rec.getId(), recordings.getReferenceRecordingForAsset(pump, project).orElseThrow().getId());
		assertEquals(1, images(pump));
		// Reloading by URL reads the galleries the import stored; the pump object in hand was
		// created before the import.
		BinaryValueEntity memo = reload(pump).getGallery(SonotecMediaKey.TEXTNOTE.getKey()).orElseThrow().getItems().get(0).getValue();
		// The text note keeps its file name, and it keeps the sample's media id in custom metadata
		// under the MediaId key.
		assertEquals(List.of("pump.txt", "12"), List.of(memo.getName(), memo.getCustomMetaData().get(MediaMetaKey.MediaId.getKey())));

		// importing the same export again adds no recording and no image
		assertTrue(new AssetExpertImporter(project, false).importFromTempDir(routeSample(pump, trap).toFile(), "ae.zip"));
		assertEquals(1, recordings.getRecordingsForAsset(pump).size());
		assertEquals(1, images(pump));
	}

	/**
	 * Fetches a fresh copy by URL through the realm's ConfigurationDAO and fails if the asset is
	 * not found.
	 */
	private static AssetEntity reload(AssetEntity asset) {
		return DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.getAsset(asset.getUrl())).orElseThrow();
	}

	/**
	 * Counts images on a fresh copy; throws if the asset has no image gallery at all.
	 */
	private static int images(AssetEntity asset) {
		return reload(asset).getGallery(SonotecMediaKey.IMAGE.getKey()).orElseThrow().getItems().size();
	}

	@Test
	void assetExpertRatingWithoutModeOrByColour() throws Exception {
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		AssetEntity trap = asset("Trap", MeasurementApplication.STEAMTRAP_CHECK);
		Path dir = routeSample(pump, trap);
		// With its rating mode removed, the pump is rated by thresholds, as with mode limits.
		edit(dir.resolve("routes.xml"), "<ratingmode>state</ratingmode>", "");
		// A mode other than limits makes the trap take its damage state, here YELLOW, which is
		// stored as MONITOR.
		edit(dir.resolve("routes.xml"), "<damageState>RED</damageState><ratingmode>limits", "<damageState>YELLOW</damageState><ratingmode>manual");
		new AssetExpertImporter(project, false).importFromTempDir(dir.toFile(), "ae.zip");
		assertEquals(SonotecSeverityState.THRESHOLDS.getUrl(), value(pump, KPI_SEVERITY_STATE, String.class).orElseThrow());
		assertEquals(SonotecSeverityState.MONITOR.getUrl(), value(trap, KPI_SEVERITY_STATE, String.class).orElseThrow());
	}

	@Test
	void assetExpertRouteOfAnotherProject() throws Exception {
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		AssetEntity trap = asset("Trap", MeasurementApplication.STEAMTRAP_CHECK);
		Path dir = routeSample(pump, trap);
		// Adding 1000 gives a project id that differs from the current one.
		edit(dir.resolve("routes.xml"), "<projectID>" + project.getId() + "<", "<projectID>" + (project.getId() + 1000) + "<");
		assertThrows(WrongProjectException.class, () -> new AssetExpertImporter(project, false).importFromTempDir(dir.toFile(), "ae.zip"));
		// The refused import stores nothing: the pump still has no severity state.
		assertTrue(value(pump, KPI_SEVERITY_STATE, String.class).isEmpty());
		// With true, the foreign project id is accepted and the same folder imports as usual.
		assertTrue(new AssetExpertImporter(project, true).importFromTempDir(dir.toFile(), "ae.zip"));
		assertEquals(SonotecSeverityState.OKAY.getUrl(), value(pump, KPI_SEVERITY_STATE, String.class).orElseThrow());
	}

	@Test
	void noRouteIsMadeWhenAutoCreateIsOff() throws Exception {
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		Path dir = routeSample(pump, asset("Trap", MeasurementApplication.STEAMTRAP_CHECK));
		// Set only around the import and cleared in finally, so other tests see the default.
		System.setProperty("routeimport.autocreateroute", "false");
		try {
			assertTrue(new AssetExpertImporter(project, false).importFromTempDir(dir.toFile(), "ae.zip"));
		} finally {
			System.clearProperty("routeimport.autocreateroute");
		}
		// With auto-create off, nothing from the route is stored (no route, no severity, no
		// recording), although the import reports success.
		assertEquals(Optional.empty(), DAOs.with(RouteDAO.class, project.getRealm(), dao -> dao.findRoute(project, "Route " + pump.getId())));
		assertEquals(Optional.empty(), value(pump, KPI_SEVERITY_STATE, String.class));
		assertEquals(List.of(), SpringContext.getBean(SonotecRecordingService.class).getRecordingsForAsset(pump));
	}

	@Test
	void foldersThatAreNotTheExportTheyClaim() throws Exception {
		Path route = sample("assetexpert");
		// A routes.xml that names another exporter is refused with ImporterException.
		edit(route.resolve("routes.xml"), "<name>AssetExpert</name>", "<name>Other</name>");
		assertThrows(ImporterException.class, () -> new AssetExpertImporter(project, true).importFromTempDir(route.toFile(), "x.zip"));
		// Without routes.xml at all, the same exception is thrown.
		Files.delete(route.resolve("routes.xml"));
		assertThrows(ImporterException.class, () -> new AssetExpertImporter(project, true).importFromTempDir(route.toFile(), "x.zip"));
		Path levelMeter = sample("levelmeter");
		// Truncated XML fails as ZipParseException, for each importer that parses XML.
		Files.writeString(levelMeter.resolve("data_records.xml"), "<DataRecords>");
		assertThrows(ZipParseException.class, () -> new LevelMeterImporter(project).importFromTempDir(levelMeter.toFile(), "x.zip"));
		Path viewer = sample("viewerfile");
		Files.writeString(viewer.resolve("export.xml"), "<export><folders>");
		assertThrows(ZipParseException.class, () -> new ViewerFileImporter(project).importFromTempDir(viewer.toFile(), "x.zip"));
		// None of the failed imports left a root node named x.zip in the tree.
		assertTrue(tree().stream().noneMatch(root -> root.getName().equals("x.zip")));
	}

	@Test
	void pathsLeavingTheImportFolderAreRefused() throws Exception {
		Path viewer = sample("viewerfile");
		// A file beside the copied sample, outside the import folder, which the edited paths point
		// to.
		Files.writeString(viewer.resolveSibling("secret.jpg"), "secret");
		edit(viewer.resolve("export.xml"), "<file>trap.jpg</file>", "<file>../../../secret.jpg</file>");
		// The viewer importer skips that file and still imports the measurement, leaving its image
		// gallery empty.
		new ViewerFileImporter(project).importFromTempDir(viewer.toFile(), "outside.zip");
		assertEquals(List.of(), imported("outside.zip", "Boiler room", new UiTranslator(Locale.GERMAN)
			.text("steamexpert.importer.measurement", 1)).getGallery(SonotecMediaKey.IMAGE.getKey()).orElseThrow().getItems());

		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		Path route = routeSample(pump, asset("Trap", MeasurementApplication.STEAMTRAP_CHECK));
		Files.writeString(route.resolveSibling("secret.jpg"), "secret");
		edit(route.resolve("routes.xml"), "media/pump.jpg", "../secret.jpg");
		// The AssetExpert importer instead fails the whole import with IllegalStateException, and
		// the pump gets no image.
		assertThrows(IllegalStateException.class, () -> new AssetExpertImporter(project, false).importFromTempDir(route.toFile(), "ae.zip"));
		// An absent gallery counts as empty here.
		assertTrue(reload(pump).getGallery(SonotecMediaKey.IMAGE.getKey()).map(g -> g.getItems().isEmpty()).orElse(true));
	}

	@Test
	void blocksThatCannotBeReadAreSkipped() throws Exception {
		Path dir = sample("levelmeter");
		// With the blocks declared INT32, the level-over-time block is not stored, but the
		// spectrogram and the wave signal still are.
		edit(dir.resolve("records/r1/1/datadescription.xml"), "sample_type=\"FLOAT\" sample_time=\"0.1\"",
			"sample_type=\"INT32\" sample_time=\"0.1\"");
		assertTrue(new LevelMeterImporter(project).importFromTempDir(dir.toFile(), "int32.zip"));
		RecordingMetaDataEntity pump = imported("int32.zip", "Pump hall", "Pump A");
		assertFalse(value(pump, SOUNDLEVEL_L_T, BinaryValueEntity.class).isPresent());
		assertTrue(value(pump, CoreAttribute.Spectrogram, BinaryValueEntity.class).isPresent());
		assertTrue(value(pump, CoreAttribute.WaveSignal, BinaryValueEntity.class).isPresent());

		// a first block whose data file is missing skips only that block, in each kind of zip
		String goneFirst = "<block id=\"gone\" start=\"0\" length=\"4\"/><block id=\"spec\"";
		Path lm = sample("levelmeter");
		// The same edit is applied to the data description of each kind of zip in turn.
		edit(lm.resolve("records/r1/1/datadescription.xml"), "<block id=\"spec\"", goneFirst);
		new LevelMeterImporter(project).importFromTempDir(lm.toFile(), "gone.zip");
		RecordingMetaDataEntity gone = imported("gone.zip", "Pump hall", "Pump A");
		assertTrue(value(gone, CoreAttribute.Spectrogram, BinaryValueEntity.class).isPresent());
		assertTrue(value(gone, CoreAttribute.WaveSignal, BinaryValueEntity.class).isPresent());
		Path viewer = sample("viewerfile");
		edit(viewer.resolve("f1/m1/datadescription.xml"), "<block id=\"spec\"", goneFirst);
		new ViewerFileImporter(project).importFromTempDir(viewer.toFile(), "gone-vf.zip");
		assertTrue(value(imported("gone-vf.zip", "Boiler room", new UiTranslator(Locale.GERMAN).text("steamexpert.importer.measurement", 1)),
			CoreAttribute.Spectrogram, BinaryValueEntity.class).isPresent());
		AssetEntity asset = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		Path route = routeSample(asset, asset("Trap", MeasurementApplication.STEAMTRAP_CHECK));
		edit(route.resolve("m1/datadescription.xml"), "<block id=\"spec\"", goneFirst);
		new AssetExpertImporter(project, false).importFromTempDir(route.toFile(), "ae.zip");
		SonotecRecordingService recordings = SpringContext.getBean(SonotecRecordingService.class);
		// A route recording is found as the asset's reference recording rather than by tree path.
		RecordingMetaDataEntity rec = recordings.getReferenceRecordingForAsset(asset, project).orElseThrow();
		assertTrue(value(rec, CoreAttribute.Spectrogram, BinaryValueEntity.class).isPresent());
		assertTrue(value(rec, COLORMAP_JSON, String.class).isPresent());
	}
}
