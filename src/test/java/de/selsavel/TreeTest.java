/*
 * Imports sample level-meter and viewer-file archives with LevelMeterImporter and
 * ViewerFileImporter into the fixture's project, then checks the MeasurementTreeBean tree built
 * from them. The tree runs zip, then folder, then measurement, and measurements carry creation
 * time, duration, creator and application. The tests also delete nodes through
 * MeasurementTreeBeanProvider at every level and check AttributeConversion.wrapSpectrogram's
 * values, extremes and default view range. Each test imports under zip names of its own, and
 * bean(...) finds a node by its path of names from the zip downwards.
 */
package de.selsavel;

import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.data.attributes.Attributes.CoreAttribute;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.sonotec.AttributeConversion;
import de.selsavel.sonotec.zipimport.MeasurementTreeBean;
import de.selsavel.sonotec.zipimport.MeasurementTreeBean.NodeType;
import de.selsavel.sonotec.zipimport.MeasurementTreeBeanProvider;
import de.selsavel.sonotec.zipimport.importer.LevelMeterImporter;
import de.selsavel.sonotec.zipimport.importer.ViewerFileImporter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The imported measurement tree, deleting from it, a recording's spectrogram. */
class TreeTest extends Fixture {

	/**
	 * The second argument names the import, and that name becomes the zip node at the root of the
	 * tree (bean("lm.zip")).
	 */
	private static void importSamples(String levelMeterZip, String viewerFileZip) throws Exception {
		new LevelMeterImporter(project).importFromTempDir(sample("levelmeter").toFile(), levelMeterZip);
		new ViewerFileImporter(project).importFromTempDir(sample("viewerfile").toFile(), viewerFileZip);
	}

	/**
	 * The names come in child order, and the tests compare them as ordered lists.
	 */
	private static List<String> names(MeasurementTreeBean bean) {
		return bean.getChildren().stream().map(MeasurementTreeBean::getName).toList();
	}

	@Test
	void measurementTree() throws Exception {
		importSamples("lm.zip", "vf.zip");
		MeasurementTreeBean zip = bean("lm.zip");
		assertEquals(NodeType.ZIP, zip.getType());
		assertEquals(List.of("Pump hall"), names(zip));
		MeasurementTreeBean folder = bean("lm.zip", "Pump hall");
		assertEquals(NodeType.FOLDER, folder.getType());
		assertEquals(Instant.parse("2024-03-05T09:00:00Z"), folder.getCreationTime().toInstant());
		assertEquals(List.of("Pump A", "Valve B"), names(folder));
		MeasurementTreeBean pump = bean("lm.zip", "Pump hall", "Pump A");
		assertEquals(NodeType.MEASUREMENT, pump.getType());
		assertEquals(Instant.parse("2024-03-05T09:10:00Z"), pump.getCreationTime().toInstant());
		assertEquals(1.0, pump.getDuration()); // 4 spectrogram samples of 0.25 s
		assertEquals("tester", pump.getCreator());
		assertEquals(MeasurementApplication.MACHINE_CHECK, pump.getApplication());
		assertNull(bean("lm.zip", "Pump hall", "Valve B").getDuration()); // no data files
		assertEquals(List.of("Boiler room"), names(bean("vf.zip")));
		// The viewer-file archive holds two measurements under its one folder.
		assertEquals(2, bean("vf.zip", "Boiler room").getChildren().size());
	}

	@Test
	void deleteMeasurementFolderZipAndAll() throws Exception {
		importSamples("a.zip", "b.zip");
		MeasurementTreeBeanProvider provider = new MeasurementTreeBeanProvider(project);
		// The entity is fetched before deletion so its values can still be looked up afterwards.
		RecordingMetaDataEntity valve = imported("a.zip", "Pump hall", "Valve B");
		assertEquals(38.0, kpi(valve, "st:Leq"));
		// Deleting one measurement leaves its sibling Pump A in the folder.
		provider.deleteBean(bean("a.zip", "Pump hall", "Valve B"));
		assertEquals(List.of("Pump A"), names(bean("a.zip", "Pump hall")));
		assertNull(kpi(valve, "st:Leq")); // its values went with it
		provider.deleteBean(bean("b.zip"));
		assertTrue(tree().stream().noneMatch(root -> root.getName().equals("b.zip")));
		// Deleting the zip's only folder also takes the zip node out of the tree.
		provider.deleteBean(bean("a.zip", "Pump hall"));
		assertTrue(tree().stream().noneMatch(root -> root.getName().equals("a.zip")));
		// A fresh import gives deleteAllMeasurements something to remove.
		importSamples("c.zip", "d.zip");
		provider.deleteAllMeasurements();
		assertEquals(List.of(), tree());
	}

	@Test
	void spectrogram() throws Exception {
		importSamples("spec.zip", "spec2.zip");
		RecordingMetaDataEntity pump = imported("spec.zip", "Pump hall", "Pump A");
		BinaryValueEntity spec = value(pump, CoreAttribute.Spectrogram, BinaryValueEntity.class).orElseThrow();
		long count = value(spec, CoreAttribute.SampleCount, Long.class).orElseThrow();
		long size = value(spec, CoreAttribute.SampleSize, Long.class).orElseThrow();
		// Four time steps with eight frequency bins each.
		assertEquals(List.of(4L, 8L), List.of(count, size));
		AttributeConversion.SpectrogramInfo info = AttributeConversion.wrapSpectrogram(spec, (int) count, (int) size);
		// The same spec.dat the import read, decoded as little-endian 32-bit floats. The loops
		// walk it time-major, so sample (t, f) sits at index t*size+f.
		FloatBuffer file = ByteBuffer.wrap(Files.readAllBytes(Path.of(TreeTest.class.getResource(
			"/levelmeter/records/r1/1/spec.dat").toURI()))).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int t = 0; t < count; t++) {
			for (int f = 0; f < size; f++) {
				double sample = file.get();
				// Each float, widened to double, must equal the wrapped value exactly, so the
				// values survive import without change.
				assertEquals(sample, info.getValues()[t][f]);
				min = Math.min(min, sample);
				max = Math.max(max, sample);
			}
		}
		// The absolute extremes are the minimum and maximum over all samples.
		assertEquals(min, info.getAbsMin());
		assertEquals(max, info.getAbsMax());
	}

	@Test
	void spectrogramViewRangeIsPaddedWithinTheGlobalLimits() {
		// A 2×2 grid with minimum 20 and maximum 80. The expected view ends match 10% of the range
		// of 60 added on each side: 20−6 = 14 and 80+6 = 86.
		AttributeConversion.SpectrogramInfo info = AttributeConversion.wrapSpectrogram(doubles(20, 50, 80, 30), 2, 2);
		assertEquals(20.0, info.getAbsMin());
		assertEquals(80.0, info.getAbsMax());
		assertEquals(14.0, info.getDefaultViewMin(), 1e-9);
		assertEquals(86.0, info.getDefaultViewMax(), 1e-9);
		// The same padding would give −53 and 223 for a range of 230. The expected −10 and 115
		// show both ends held at the global limits instead.
		info = AttributeConversion.wrapSpectrogram(doubles(-30, 200), 1, 2);
		assertEquals(-10.0, info.getDefaultViewMin(), 1e-9);
		assertEquals(115.0, info.getDefaultViewMax(), 1e-9);
	}

	private static BinaryValueEntity doubles(double... values) {
		// Eight bytes per value in little-endian order, written in row order; the tests depend on
		// wrapSpectrogram reading this content back as doubles.
		ByteBuffer bytes = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
		for (double value : values) {
			bytes.putDouble(value);
		}
		return new BinaryValueEntity(bytes.array(), "data/spectrogram");
	}
}
