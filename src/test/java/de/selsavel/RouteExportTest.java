/*
 * Builds a pump and a steam trap, loads the route sample for them through the AssetExpert
 * importer, and exports the route by name into a temporary directory. The written routes.xml is
 * then checked with XPath. Finally the exported directory is fed back to the same importer, so the
 * manual rating stored in the file overwrites the asset's severity state.
 */
package de.selsavel;

import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecSeverityState;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.export.RouteExporter;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.zipimport.importer.AssetExpertImporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** A route exported for the device as routes.xml with its media files, and read back. */
class RouteExportTest extends Fixture {

	@Test
	void exportRouteAndReadItBack(@TempDir Path out) throws Exception {
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		AssetEntity trap = asset("Trap", MeasurementApplication.STEAMTRAP_CHECK);
		Path imported = routeSample(pump, trap);
		new AssetExpertImporter(project, false).importFromTempDir(imported.toFile(), "ae.zip");
		// The route name is built from the pump's id.
		String route = "Route " + pump.getId();

		// An empty list is expected back, and routes.xml is written directly into the output
		// directory.
		assertEquals(List.of(), new RouteExporter(project).export(route, out));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve("routes.xml").toFile());
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals(route, xpath.evaluate("/root/routes/route/name", doc));
		assertEquals(String.valueOf(project.getId()), xpath.evaluate("/root/routes/route/projectID", doc));
		assertEquals("2", xpath.evaluate("count(//item)", doc));
		assertEquals(pump.getUrl(), xpath.evaluate("//item[1]/asset/url", doc));
		// Item 1, the pump, is rated manually as OKAY, while item 2, the trap, is rated by limits.
		assertEquals("manual OKAY", xpath.evaluate("concat(//item[1]/ratingmode, ' ', //item[1]/damageState)", doc));
		assertEquals("limits", xpath.evaluate("//item[2]/ratingmode", doc));
		// Only the recording without a reference attribute is read, so 48.2 is the measured value
		// and not the reference value.
		assertEquals("48.2", xpath.evaluate("//item[1]//recording[not(@reference)]/kpiValues/kpi[@id='st:Leq']/@value", doc));
		assertEquals("PhaseVocoder 20000 40000", xpath.evaluate("concat(//item[1]//referenceSettings/audioMode, ' ',"
			+ " //item[1]//audioFrequency[1], ' ', //item[1]//audioFrequency[2])", doc));
		// The image path is relative to the export directory, and the file is byte-identical to
		// media/pump.jpg in the sample.
		String image = xpath.evaluate("//item[1]/asset/images/image/path", doc);
		assertArrayEquals(Files.readAllBytes(imported.resolve("media/pump.jpg")), Files.readAllBytes(out.resolve(image)));

		// the device's ratings come back through the AssetExpert import
		setValue(pump, SonotecAttributes.KPI_SEVERITY_STATE, SonotecSeverityState.THRESHOLDS.getUrl());
		// Because the severity state was set to THRESHOLDS just before, the OKAY found afterwards
		// can only come from this re-import.
		assertTrue(new AssetExpertImporter(project, false).importFromTempDir(out.toFile(), "export.zip"));
		assertEquals(SonotecSeverityState.OKAY.getUrl(), value(pump, SonotecAttributes.KPI_SEVERITY_STATE, String.class).orElseThrow());
	}
}
