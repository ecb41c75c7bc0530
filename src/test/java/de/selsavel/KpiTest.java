/*
 * Tests how KPI values are read from an asset's recordings, how KPI captions are localized with
 * units, how the user's measurement system is chosen, and what the static KPI catalogue holds.
 * Each test builds assets and recordings on the shared project through the inherited fixture
 * helpers. It then checks SonotecKpiView, SonotecKPILocalizer, KPISelectorUtils,
 * MeasurementSystemUtils and SonotecKPIs against them. The hidden-KPI checks assume the TKAP
 * licence module is refused.
 */
package de.selsavel;

import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.MeasurementSystem;
import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.SonotecKPILocalizer;
import de.selsavel.sonotec.SonotecKPIs;
import de.selsavel.sonotec.zipimport.SonotecKpiView;
import de.selsavel.sonotec.zipimport.SonotecKpiView.KpiLoadResult;
import de.selsavel.type.PropertyUnit;
import de.selsavel.utils.KPISelectorUtils;
import de.selsavel.utils.MeasurementSystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import security.Subjects;

/** The KPI values of an asset, the user's measurement system, the KPI catalogue. */
class KpiTest extends Fixture {

	/**
	 * The three steam-trap KPIs, which form the category "steamTrap" and are also the set hidden
	 * without the TKAP module.
	 */
	private static final Set<String> STEAM_TRAP_KPIS = Set.of("st:T1", "st:T2", "st:deltaT");

	private final UiTranslator translator = new UiTranslator();

	/**
	 * Reduces KPI configurations to their ids, so that whole sets of ids can be compared.
	 */
	private static Set<String> ids(Set<SonotecKPIs.KpiConfig> kpis) {
		return kpis.stream().map(SonotecKPIs.KpiConfig::getKpi).collect(Collectors.toSet());
	}

	@Test
	void kpiValuesOfAnAsset() {
		AssetEntity pump = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		// Recordings are assigned in the order Jan, Mar, Feb with st:Leq values 40, 60 and 50. The
		// first one assigned, Jan, becomes the reference, while newest-first ordering by time
		// gives Mar and then Feb.
		new FoldersAndMeasurementsService(project).assignMultipleRecordingsToAsset(List.of(recording("Jan", "2024-01-01T10:00", 40),
			recording("Mar", "2024-03-01T10:00", 60), recording("Feb", "2024-02-01T10:00", 50)), pump);
		// st:Leq is the only configured KPI, and st:Lmax is appended so that one requested KPI is
		// not configured.
		List<String> ids = new ArrayList<>(List.of(SonotecAttributes.getConfiguredKpis(pump, project).orElseThrow()));
		assertEquals(List.of("st:Leq"), ids);
		ids.add("st:Lmax");
		// With a history depth of 1, the result holds the newest recording plus one older one, so
		// history index 1 is empty.
		KpiLoadResult result = new SonotecKpiView(project).loadKpis(pump, ids, 1);
		assertEquals(2, result.recordingSize()); // the newest and one of history
		assertEquals("Mar", result.getActualRecording().orElseThrow().getName());
		assertEquals("Feb", result.getHistoricRecording(0).orElseThrow().getName());
		assertEquals(Optional.empty(), result.getHistoricRecording(1));
		// Rows follow the order of ids. Row 0 is the configured st:Leq, flagged as control, with
		// values newest first (60 then 50). Row 1, st:Lmax, is not a control and has an empty
		// value map.
		assertTrue(result.get(0).isControl());
		assertEquals(List.of(60.0, 50.0), List.copyOf(result.get(0).getValues().values()));
		assertFalse(result.get(1).isControl());
		assertEquals(Map.of(), result.get(1).getValues());
		assertEquals("Jan", result.getReferenceMeasurement().getName()); // the first assigned
		assertEquals(Map.of("st:Leq", 40.0), result.getReferenceMeasurementValues());

		// Asking for units appends the metric unit in brackets, and an id without a translation
		// comes back unchanged.
		String leq = translator.text("kpi.st.Leq.caption");
		assertEquals(leq + " [dBµV]", SonotecKPILocalizer.localizeKPI(translator, "st:Leq", MeasurementSystem.METRIC, true));
		assertEquals(leq, SonotecKPILocalizer.localizeKPI(translator, "st:Leq", MeasurementSystem.METRIC, false));
		assertEquals("st:unknown", SonotecKPILocalizer.localizeKPI(translator, "st:unknown", MeasurementSystem.METRIC, true));
		// without the TKAP licence module the steam-trap KPIs are hidden, for a steam trap as well
		KPISelectorUtils selector = new KPISelectorUtils(project);
		// A machine asset and a steam trap get the same hidden set, so the hiding follows the
		// licence and not the asset's application.
		assertEquals(STEAM_TRAP_KPIS, ids(selector.calculateHiddenKPIsForAsset(pump)));
		assertEquals(STEAM_TRAP_KPIS, ids(selector.calculateHiddenKPIsForAsset(asset("Trap", MeasurementApplication.STEAMTRAP_CHECK))));
	}

	@Test
	void measurementSystemOfTheUser() {
		MeasurementSystemUtils utils = new MeasurementSystemUtils();
		// When the user has no measurement-system attribute, METRIC is the default.
		assertEquals(MeasurementSystem.METRIC, utils.getCurrentMeasurementSystem(project)); // none set
		SelsavelUser guest = Subjects.getCurrentUser();
		// Storing the IMPERIAL URL on the current user switches the project's system, and the
		// caption then carries °F.
		setValue(guest, SonotecAttributes.MEASUREMENT_SYSTEM, MeasurementSystem.IMPERIAL.getUrl());
		MeasurementSystem system = utils.getCurrentMeasurementSystem(project);
		assertEquals(MeasurementSystem.IMPERIAL, system);
		assertEquals(translator.text("kpi.st.T1.caption") + " [°F]", SonotecKPILocalizer.localizeKPI(translator, "st:T1", system, true));
		// st:T1 is in Celsius, so 100 becomes 212 °F. st:deltaT is in Kelvin, which maps to
		// Rankine, so 15 converts as a difference: 15 × 1.8 = 27, with no 32 offset.
		assertEquals(212.0, utils.convertValueToMeasurementSystem(system, SonotecKPIs.getUnitForKPI("st:T1"), 100), 1e-4);
		assertEquals(27.0, utils.convertValueToMeasurementSystem(system, SonotecKPIs.getUnitForKPI("st:deltaT"), 15), 1e-4);
		// An unrecognised URL falls back to METRIC instead of failing.
		setValue(guest, SonotecAttributes.MEASUREMENT_SYSTEM, "sonotec:measurementSystem.unknown");
		assertEquals(MeasurementSystem.METRIC, utils.getCurrentMeasurementSystem(project));
	}

	@Test
	void kpiCatalogue() {
		// The category map has exactly these thirteen KPI ids as keys.
		assertEquals(Set.of("st:L", "st:LF", "st:Lpk", "st:Leq", "st:Lmin", "st:Lmax", "st:T", "st:Tmin", "st:Tmax", "st:T1",
			"st:T2", "st:deltaT", "st:CF"), SonotecKPIs.getKpiCategories().keySet());
		for (Set<SonotecKPIs.KpiConfig> group : SonotecKPIs.getKpiTable().values()) {
			for (SonotecKPIs.KpiConfig kpi : group) {
				assertNotNull(kpi.getUnit(), kpi.getKpi());
				assertNotNull(kpi.getCategory(), kpi.getKpi());
				// Colours are six upper-case hex digits without a leading hash.
				assertTrue(kpi.getDisplayColorForDarkTheme().matches("[0-9A-F]{6}"), kpi.getKpi());
				assertTrue(kpi.getDisplayColorForLightTheme().matches("[0-9A-F]{6}"), kpi.getKpi());
				// registered as a number attribute of the realm
				Optional<AttributeEntity> attribute = DAOs.with(AttributeDAO.class, project.getRealm(), dao -> dao.getAttribute(kpi.getKpi()));
				assertEquals(Double.class, attribute.orElseThrow().getDataType());
			}
		}
		assertEquals(STEAM_TRAP_KPIS, ids(Set.copyOf(SonotecKPIs.getKpisForCategory("steamTrap"))));
		assertEquals(PropertyUnit.CelsiusDegree, SonotecKPIs.getUnitForKPI("st:T1"));
		// Unknown ids fall back to PropertyUnit.None and the colour FFFFFF instead of throwing.
		// Passing false to getDisplayColorForKpi selects the light-theme colour.
		assertEquals(PropertyUnit.None, SonotecKPIs.getUnitForKPI("st:unknown"));
		assertEquals(SonotecKPIs.getKpiConfigFromKpiId("st:Leq").orElseThrow().getDisplayColorForLightTheme(),
			SonotecKPIs.getDisplayColorForKpi("st:Leq", false));
		assertEquals("FFFFFF", SonotecKPIs.getDisplayColorForKpi("st:unknown"));
		// The KPI configuration attribute is registered in the realm as well.
		assertTrue(DAOs.with(AttributeDAO.class, project.getRealm(),
			dao -> dao.getAttribute(SonotecAttributes.KPI_CONFIGURATION.getUrl())).isPresent());
	}
}
