/*
 * Tests how recordings get onto an asset and how the asset's reference recording drives its
 * settings. Recordings come from a LevelMeter import or from fixture helpers and are assigned
 * through FoldersAndMeasurementsService. They are read back through SonotecRecordingService. The
 * first recording assigned becomes the reference, and its audio mode, sample rate, sensor and
 * band-pass limits are copied onto the asset. MeasurementComparatorUtils compares a recording with
 * those asset settings, and BandPassUtils stores the limits separately for each audio mode.
 */
package de.selsavel;

import static de.selsavel.sonotec.SonotecAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SonotecSensor;
import de.selsavel.server.SpringContext;
import de.selsavel.server.data.attributes.Attributes.CoreAttribute;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.service.SonotecRecordingService;
import de.selsavel.sonotec.zipimport.importer.LevelMeterImporter;
import de.selsavel.utils.BandPassUtils;
import de.selsavel.utils.MeasurementComparatorUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Assigning imported recordings to an asset, and its reference recording. */
class RecordingTest extends Fixture {

	private final FoldersAndMeasurementsService service = new FoldersAndMeasurementsService(project);
	/**
	 * All read-backs of an asset's recordings and its reference go through this one service
	 * instance.
	 */
	private final SonotecRecordingService recordings = SpringContext.getBean(SonotecRecordingService.class);

	/** Imports the LevelMeter sample and assigns both its recordings to a new asset. */
	private AssetEntity pumpWithBothRecordings(String zip) throws Exception {
		// The import must run first, because imported() looks the recordings up by zip name,
		// folder and recording name.
		new LevelMeterImporter(project).importFromTempDir(sample("levelmeter").toFile(), zip);
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		assertTrue(service.assignMultipleRecordingsToAsset(List.of(imported(zip, "Pump hall", "Pump A"),
			imported(zip, "Pump hall", "Valve B")), pump));
		return pump;
	}

	private RecordingMetaDataEntity onAsset(AssetEntity asset, String name) {
		// Finds the asset's recording by name and throws when no recording of that name is on the
		// asset.
		return recordings.getRecordingsForAsset(asset).stream().filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
	}

	private long referenceId(AssetEntity asset) {
		// Maps a missing reference to 0L, so tests can compare plain longs before and after a
		// change.
		return recordings.getReferenceRecordingForAsset(asset, project).map(RecordingMetaDataEntity::getId).orElse(0L);
	}

	@Test
	void assignImportedRecordings() throws Exception {
		AssetEntity pump = pumpWithBothRecordings("assign.zip");
		assertEquals(Set.of("Pump A", "Valve B"), Set.copyOf(recordings.getRecordingsForAsset(pump).stream()
			.map(RecordingMetaDataEntity::getName).toList()));
		RecordingMetaDataEntity copy = onAsset(pump, "Pump A");
		// Assignment creates a copy with its own id on the asset, while the imported recording
		// keeps its id and remains.
		assertNotEquals(imported("assign.zip", "Pump hall", "Pump A").getId(), copy.getId()); // the import stays
		assertEquals(pump.getId(), copy.getAsset().getId());
		// The copy carries the KPI value, the binary spectrogram and level data, the band-pass
		// limit, the user name and the sensor from the import.
		assertEquals(42.5, kpi(copy, "st:Leq"));
		assertTrue(value(copy, CoreAttribute.Spectrogram, BinaryValueEntity.class).isPresent());
		assertTrue(value(copy, SOUNDLEVEL_L_T, BinaryValueEntity.class).isPresent());
		assertEquals(20000.0, value(copy, BANDPASS_LOWER_LIMIT, Double.class).orElseThrow());
		assertEquals("tester", value(copy, MEASUREMENT_USERNAME, String.class).orElseThrow());
		assertEquals(SonotecSensor.BS10.getUrl(), value(copy, SENSOR_MODEL, String.class).orElseThrow());
		assertEquals(copy.getId(), referenceId(pump)); // the first assigned
	}

	@Test
	void duplicateRecordingIsRefused() {
		AssetEntity asset = asset("Valve", MeasurementApplication.VALVE_CHECK);
		RecordingMetaDataEntity first = recording("R", "2024-01-01T10:00", 40);
		assertTrue(service.assignRecordingToAsset(first, asset));
		long reference = referenceId(asset);
		// A second assignment with the same name and time is refused and returns false.
		assertFalse(service.assignRecordingToAsset(first, asset)); // same name and time
		RecordingMetaDataEntity sameTime = recording("Other", "2024-01-01T10:00", 41);
		RecordingMetaDataEntity sameName = recording("R", "2024-01-02T10:00", 42);
		// a refused recording does not stop the others
		assertFalse(service.assignMultipleRecordingsToAsset(List.of(first, sameTime, sameName), asset));
		assertEquals(3, recordings.getRecordingsForAsset(asset).size());
		assertEquals(reference, referenceId(asset));
	}

	@Test
	void referenceRecording() throws Exception {
		AssetEntity pump = pumpWithBothRecordings("ref.zip");
		RecordingMetaDataEntity pumpA = onAsset(pump, "Pump A");
		RecordingMetaDataEntity valveB = onAsset(pump, "Valve B");
		assertEquals(pumpA.getId(), referenceId(pump));
		// the reference's settings are copied onto the asset
		assertEquals(Optional.of(SonotecAudioMode.PHASE_VOCODER), recordings.getAudioMode(pump, project));
		assertEquals(Optional.of(0.25), recordings.getSampleRate(pump, project)); // of its spectrogram
		assertEquals(Optional.of(SonotecSensor.BS10), recordings.getSensorModel(pump, project));
		assertArrayEquals(new Double[] { 20000.0, 40000.0 },
			BandPassUtils.getBandPassLimits(pump, project, SonotecAudioMode.PHASE_VOCODER).orElseThrow());
		assertArrayEquals(new Double[] { 20.0, 40.0 },
			BandPassUtils.getBandPassLimitsAsKhz(pump, project, SonotecAudioMode.PHASE_VOCODER).orElseThrow());
		assertTrue(MeasurementComparatorUtils.isMeasurementConsistent(project, pump, pumpA));
		// Valve B differs from these settings in audio mode, heterodyne centre frequency and
		// sensor, so exactly those three attributes are reported.
		assertEquals(Set.of(AUDIO_MODE, HETERODYNE_CENTERFREQUENCY, SENSOR_MODEL),
			MeasurementComparatorUtils.getMeasurementInconsistencies(project, pump, valveB));

		// Changing the reference rewrites the asset's settings from Valve B: HETERODYNE, a single
		// limit of 38000 and sensor BS20. Pump A therefore no longer matches.
		recordings.setReferenceRecordingForAsset(pump, valveB, project);
		assertEquals(valveB.getId(), referenceId(pump));
		assertEquals(Optional.of(SonotecAudioMode.HETERODYNE), recordings.getAudioMode(pump, project));
		assertArrayEquals(new Double[] { 38000.0 },
			BandPassUtils.getBandPassLimits(pump, project, SonotecAudioMode.HETERODYNE).orElseThrow());
		assertEquals(Optional.of(SonotecSensor.BS20), recordings.getSensorModel(pump, project));
		assertFalse(MeasurementComparatorUtils.isMeasurementConsistent(project, pump, pumpA));

		// Removing the reference keeps the copied settings, and with no reference every recording
		// counts as consistent.
		recordings.removeReferenceRecordingForAsset(pump, project);
		assertEquals(0L, referenceId(pump));
		assertTrue(MeasurementComparatorUtils.isMeasurementConsistent(project, pump, pumpA)); // nothing to differ from
		assertEquals(Optional.of(SonotecAudioMode.HETERODYNE), recordings.getAudioMode(pump, project)); // settings stay
	}

	@Test
	void bandPassLimitsAreSortedAndConvertedFromKhz() {
		AssetEntity asset = asset("Band pass", MeasurementApplication.MISCELLANEOUS);
		SonotecAudioMode vocoder = SonotecAudioMode.PHASE_VOCODER;
		// Limits are stored sorted ascending whatever the input order. The kHz save multiplies by
		// 1000, so 45 and 15 become 15000 and 45000.
		BandPassUtils.saveBandPassLimits(asset, project, vocoder, List.of("40000", "20000"));
		assertArrayEquals(new Double[] { 20000.0, 40000.0 }, BandPassUtils.getBandPassLimits(asset, project, vocoder).orElseThrow());
		BandPassUtils.saveBandPassLimitsFromKhz(asset, project, vocoder, List.of("45", "15"));
		assertArrayEquals(new Double[] { 15000.0, 45000.0 }, BandPassUtils.getBandPassLimits(asset, project, vocoder).orElseThrow());
		assertArrayEquals(new Double[] { 15.0, 45.0 }, BandPassUtils.getBandPassLimitsAsKhz(asset, project, vocoder).orElseThrow());
		// A non-numeric entry throws NumberFormatException, and the previously stored limits stay
		// in place.
		assertThrows(NumberFormatException.class, () -> BandPassUtils.saveBandPassLimits(asset, project, vocoder, List.of("1", "x")));
		assertArrayEquals(new Double[] { 15000.0, 45000.0 }, BandPassUtils.getBandPassLimits(asset, project, vocoder).orElseThrow());
		// Each audio mode keeps its own limits: heterodyne holds a single value here, and a null
		// mode yields empty.
		BandPassUtils.saveBandPassLimits(asset, project, SonotecAudioMode.HETERODYNE, List.of("38000"));
		assertArrayEquals(new Double[] { 38000.0 },
			BandPassUtils.getBandPassLimits(asset, project, SonotecAudioMode.HETERODYNE).orElseThrow());
		assertEquals(Optional.empty(), BandPassUtils.getBandPassLimits(asset, project, null));
		// A steam-trap asset yields empty limits, even for a mode that has limits on other assets.
		AssetEntity trap = asset("Trap", MeasurementApplication.STEAMTRAP_CHECK); // has no band pass
		assertEquals(Optional.empty(), BandPassUtils.getBandPassLimitsAsKhz(trap, project, vocoder));
	}
}
