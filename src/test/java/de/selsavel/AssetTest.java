/*
 * Tests creating measurement-location assets through SonotecAssetService and the defaults each
 * measurement application stores, the attribute registry's view of an asset, and the template and
 * copy adapters found via ServiceLoader. Every test builds its assets in the shared Fixture
 * project, whose realm and configuration scope each lookup. Values are read back through the
 * attribute DAO rather than from the entity objects, so the checks see what was actually stored.
 */
package de.selsavel;

import static de.selsavel.sonotec.SonotecAttributes.*;
import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.ConfirmationMethod;
import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecAssetService;
import de.selsavel.server.SonotecAttributeRegistry;
import de.selsavel.server.SonotecAttributeRegistry.StaticAttribute;
import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SpringContext;
import de.selsavel.server.assetmanagement.EntityType.FixedEntityType;
import de.selsavel.server.data.attributes.Attributes.CoreAttribute;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.TemplateEntity;
import de.selsavel.server.data.services.AssetService;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.server.logic.kpi.KpiRange.KpiRangeSeverity;
import de.selsavel.server.service.SonotecRecordingService;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.export.ConfirmationMethods;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Measurement-location assets, what is shown of them, templates and copies. */
class AssetTest extends Fixture {

	@Test
	void createMeasurementLocation() {
		// Hall serves as the parent, so the path lookup below lists both names from the top asset
		// down.
		AssetEntity hall = asset("Hall", MeasurementApplication.MISCELLANEOUS);
		AssetEntity pump = new SonotecAssetService(project).createAsset(hall, "Pump", MeasurementApplication.MACHINE_CHECK, null);
		assertTrue(pump.isA(FixedEntityType.MeasurementLocation));
		// The path is resolved within the project's configuration and yields names in root-to-leaf
		// order.
		assertEquals(List.of("Hall", "Pump"), SpringContext.getBean(AssetService.class)
			.getAssetPathNames(EntityId.of(project.getProjectConfiguration()), EntityId.of(pump)));
		assertEquals(MeasurementApplication.MACHINE_CHECK.getUrl(), value(pump, MEASUREMENT_APPLICATION, String.class).orElseThrow());
		assertEquals("st:Leq", value(pump, CoreAttribute.ReferenceVariable, String.class).orElseThrow());
		assertArrayEquals(new String[] { "st:Leq" }, SonotecAttributes.getConfiguredKpis(pump, project).orElseThrow());
		assertEquals(SonotecAudioMode.HETERODYNE.getUrl(), value(pump, AUDIO_MODE, String.class).orElseThrow());
		assertEquals(40000.0, value(pump, HETERODYNE_CENTERFREQUENCY, Double.class).orElseThrow());
		assertEquals(25000.0, value(pump, BANDPASS_LOWER_LIMIT, Double.class).orElseThrow());
		assertEquals(65000.0, value(pump, BANDPASS_UPPER_LIMIT, Double.class).orElseThrow());
		assertEquals(0.004, value(pump, ITEM_SAMPLE_TIME, Double.class).orElseThrow());
	}

	@Test
	void defaultsPerApplication() {
		AssetEntity bearing = asset("Bearing", MeasurementApplication.BEARING_CHECK);
		// BEARING_CHECK picks st:CF where MACHINE_CHECK picks st:Leq, both for the reference
		// variable and for the configured KPIs.
		assertEquals("st:CF", value(bearing, CoreAttribute.ReferenceVariable, String.class).orElseThrow());
		assertArrayEquals(new String[] { "st:CF" }, SonotecAttributes.getConfiguredKpis(bearing, project).orElseThrow());
		// without the TKAP licence module a steam trap gets the default KPI only, and no audio settings
		AssetEntity trap = asset("Trap", MeasurementApplication.STEAMTRAP_CHECK);
		assertArrayEquals(new String[] { "st:Leq" }, SonotecAttributes.getConfiguredKpis(trap, project).orElseThrow());
		assertEquals(Optional.empty(), value(trap, AUDIO_MODE, String.class));
		assertEquals(Optional.empty(), value(trap, TKAP_E1, Double.class));
	}

	@Test
	void showAsset() {
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		new FoldersAndMeasurementsService(project).assignRecordingToAsset(recording("R1", "2024-01-01T10:00", 40), pump);
		SonotecAttributeRegistry registry = new SonotecAttributeRegistry();
		// URL and DEFAULT_APPLICATION must be the first two attributes the registry streams, in
		// this order; reordering the registry breaks this check.
		assertEquals(List.of(StaticAttribute.URL, StaticAttribute.DEFAULT_APPLICATION), registry.streamAttributes().limit(2).toList());
		assertEquals(Optional.of(pump.getUrl()), registry.getAttributeValue(StaticAttribute.URL, pump, Object.class));
		assertEquals("URL", registry.getAttributeNameTranslation(StaticAttribute.URL.getAttribute()));
		// This entity is built but never saved, so its DEFAULT_APPLICATION value must come from
		// the type added in memory.
		AssetEntity typed = new AssetEntity("typed", "Typed", project.getRealm());
		typed.addTypes(MeasurementApplication.VALVE_CHECK);
		assertEquals(Optional.of(MeasurementApplication.VALVE_CHECK),
			registry.getAttributeValue(StaticAttribute.DEFAULT_APPLICATION, typed, Object.class));
		// a stored value through the base registry
		assertEquals(Optional.of(MeasurementApplication.MACHINE_CHECK.getUrl()),
			registry.getAttributeValue(MEASUREMENT_APPLICATION, pump, String.class));
		// The assignment above links R1 to the pump, so the recording service lists exactly that
		// recording.
		assertEquals(List.of("R1"), SpringContext.getBean(SonotecRecordingService.class).getRecordingsForAsset(pump).stream()
			.map(r -> r.getName()).toList());
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void templateAndCopy() {
		System.setProperty("tkap-db.server", "127.0.0.1:1"); // no trap-type server: no trap type to take over
		// The property is cleared in finally, so later tests in the same JVM do not see the
		// unreachable server address.
		try {
			AssetEntity source = asset("Source", MeasurementApplication.STEAMTRAP_CHECK);
			// The source gets one MILD st:Leq range from 40 to 50 and a SCAN confirmation code;
			// both must reach the template-created asset and the copy target.
			range(source, "st:Leq", KpiRangeSeverity.MILD, 40, 50);
			save(new AssetIdEntity(project.getProjectConfiguration(), source, ConfirmationMethod.SCAN.getUrl(), "code"));
			TemplateEntity template = save(new TemplateEntity("T", project.getRealm()));
			// Each adapter offers its value of the source as a template value; only present values
			// are written to the template.
			for (CopyActionAdapter adapter : ServiceLoader.load(CopyActionAdapter.class)) {
				adapter.getTemplateAttributeValue(source, project.getProjectConfiguration())
					.ifPresent(v -> setValue(template, adapter.getTemplateAttribute(), v));
			}
			// With no reachable trap-type server, the trap-type adapter offers nothing, so the
			// template stays without that attribute.
			assertEquals(Optional.empty(), value(template, TRAPTYPE_TEMPLATE_ID, Long.class));

			// Created from the template with no parent: the range and the confirmation method come
			// from the template, no reference variable is set, and the application given here is
			// stored.
			AssetEntity fromTemplate = new SonotecAssetService(project).createAsset(null, "New",
				MeasurementApplication.STEAMTRAP_CHECK, template);
			assertRangeAndMethod(fromTemplate);
			assertEquals(Optional.empty(), value(fromTemplate, CoreAttribute.ReferenceVariable, String.class));
			assertEquals(MeasurementApplication.STEAMTRAP_CHECK.getUrl(), value(fromTemplate, MEASUREMENT_APPLICATION, String.class).orElseThrow());

			AssetEntity target = asset("Target", MeasurementApplication.MACHINE_CHECK);
			// Records, per attribute URL, whether each adapter reported a copy; all adapters run
			// in one transaction of the realm's ConfigurationDAO.
			Map<String, Boolean> copied = new TreeMap<>();
			DAOs.consumeWith(ConfigurationDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
				for (CopyActionAdapter adapter : ServiceLoader.load(CopyActionAdapter.class)) {
					copied.put(adapter.getTemplateAttribute().getUrl(),
						adapter.copy(source, target, dao, project.getProjectConfiguration()));
				}
			}));
			// The confirmation method and the KPI thresholds are copied; the trap-type template id
			// reports false, matching the empty template value above.
			assertEquals(Map.of(CONFIRMATION_METHOD.getUrl(), true, KPI_THRESHOLDS.getUrl(), true,
				TRAPTYPE_TEMPLATE_ID.getUrl(), false), copied);
			assertRangeAndMethod(target);
			// Copying leaves the source's single range in place rather than moving it.
			assertEquals(1, ranges(source).size());
		} finally {
			System.clearProperty("tkap-db.server");
		}
	}

	/**
	 * Shared check for the template-created asset and the copy target; limits compare as doubles,
	 * so 40 and 50 from range() appear as 40.0 and 50.0.
	 */
	private static void assertRangeAndMethod(AssetEntity asset) {
		List<KpiRangeEntity> ranges = ranges(asset);
		assertEquals(1, ranges.size());
		KpiRangeEntity range = ranges.get(0);
		assertEquals(List.of("st:Leq", KpiRangeSeverity.MILD, 40.0, 50.0, true), List.of(range.getKpiId(),
			range.getSeverity(), range.getLowerLimit(), range.getUpperLimit(), range.isEnabled()));
		assertEquals(ConfirmationMethod.SCAN.getUrl(),
			ConfirmationMethods.getAssetCode(project.getProjectConfiguration(), asset).getIdCategory());
	}
}
