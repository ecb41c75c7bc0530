/*
 * Tests the priority class that SonotecSeverityGenerator gives an asset from its KPI ranges, its
 * reference variable and any stored severity state. Each test makes a machine asset with at most
 * one recording and adds KpiRangeEntity rows for st:Leq. It builds the generator on a
 * UserInteractionController whose current asset is set first. A stored state other than THRESHOLDS
 * decides the priority outright; otherwise the latest value of the reference variable is matched
 * against the enabled ranges. The generator keeps its result until an event is posted on the bus,
 * and try-with-resources closes it after each test.
 */
package de.selsavel;

import static de.selsavel.server.types.PriorityClass.*;
import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecSeverityState;
import de.selsavel.server.data.attributes.Attributes.CoreAttribute;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.events.KPIThresholdsChangedEvent;
import de.selsavel.server.events.MachineTreeIconsUpdateEvent;
import de.selsavel.server.logic.kpi.AbstractSeverityGenerator.KPISeverity;
import de.selsavel.server.logic.kpi.KpiRange.KpiRangeSeverity;
import de.selsavel.server.sonotec.SonotecSeverityGenerator;
import de.selsavel.server.types.PriorityClass;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** KPI thresholds of an asset and the priority the severity generator gives it. */
class SeverityTest extends Fixture {

	/** A machine asset rated by st:Leq (its default) with one recording, of that st:Leq unless null. */
	private static AssetEntity ratedAsset(Double leq) {
		AssetEntity asset = asset("Pump", MeasurementApplication.MACHINE_CHECK);
		// A null leq leaves the asset without any recording, which is how the parameterized test
		// reaches NA.
		if (leq != null) {
			new FoldersAndMeasurementsService(project).assignRecordingToAsset(recording("R", "2024-01-01T10:00", leq), asset);
		}
		return asset;
	}

	private static SonotecSeverityGenerator generator(AssetEntity current) {
		UserInteractionController controller = new UserInteractionController(project);
		controller.setCurrentAsset(current);
		return new SonotecSeverityGenerator(controller);
	}

	@Test
	void thresholdsAndPriority() {
		AssetEntity pump = ratedAsset(42.5);
		range(pump, "st:Leq", KpiRangeSeverity.MILD, 50, 60);
		try (SonotecSeverityGenerator generator = generator(pump)) {
			// With no stored state, the asset is rated by thresholds.
			assertEquals(SonotecSeverityState.THRESHOLDS, generator.getAssetKpiSeverityState(pump));
			assertEquals(LOW, generator.getPriorityClass(pump)); // 42.5 lies in no range
			range(pump, "st:Leq", KpiRangeSeverity.SEVERE, 40, 45);
			assertEquals(LOW, generator.getPriorityClass(pump)); // kept until the thresholds change
			// Posting KPIThresholdsChangedEvent drops the kept result. 42.5 now falls in the
			// SEVERE range 40 to 45, so st:Leq becomes the worst KPI at HIGH.
			BusProvider.get().post(new KPIThresholdsChangedEvent());
			KPISeverity worst = generator.getOptionalMaxSeverity(pump).orElseThrow();
			assertEquals("st:Leq", worst.getKpi());
			assertEquals(HIGH, worst.getPriorityClass());

			// Changing the reference variable writes it to the asset, and after the icons event
			// the asset is rated by st:Lmax.
			generator.setCurrentRefVar("st:Lmax");
			assertEquals(Optional.of("st:Lmax"), SonotecAttributes.getReferenceVariable(project, pump));
			BusProvider.get().post(new MachineTreeIconsUpdateEvent());
			assertEquals(DISABLED, generator.getPriorityClass(pump)); // no range for st:Lmax
		}
	}

	/**
	 * Rows read severity, enabled, lower, upper, st:Leq and expected priority. A SEVERE range
	 * holding 42.5 gives HIGH and a MILD one MEDIUM. A range that misses the value gives LOW, no
	 * recording gives NA, and a disabled range gives DISABLED.
	 */
	@ParameterizedTest
	@CsvSource({ "SEVERE, true, 40, 45, 42.5, HIGH", "MILD, true, 40, 45, 42.5, MEDIUM", "SEVERE, true, 50, 60, 42.5, LOW",
		"SEVERE, true, 40, 45, , NA", "SEVERE, false, 40, 45, 42.5, DISABLED" })
	void priorityOfTheLatestValue(KpiRangeSeverity severity, boolean enabled, double lower, double upper, Double leq,
		PriorityClass priority) {
		AssetEntity pump = ratedAsset(leq);
		KpiRangeEntity range = range(pump, "st:Leq", severity, lower, upper);
		// The range is saved again after toggling, so the generator reads the enabled flag from
		// storage.
		range.setEnabled(enabled);
		save(range);
		try (SonotecSeverityGenerator generator = generator(pump)) {
			assertEquals(priority, generator.getPriorityClass(pump));
		}
	}

	/**
	 * A stored state wins over the SEVERE range that would give HIGH. Both defective states give
	 * HIGH, MONITOR gives MEDIUM and OKAY gives LOW, while NO_RATING and INOPERATIVE give
	 * DISABLED.
	 */
	@ParameterizedTest
	@CsvSource({ "DEFECTIVE_LEAKAGE, HIGH", "DEFECTIVE_BLOCKADE, HIGH", "MONITOR, MEDIUM", "OKAY, LOW", "NO_RATING, DISABLED",
		"INOPERATIVE, DISABLED" })
	void severityStateOverridesTheThresholds(SonotecSeverityState state, PriorityClass priority) {
		AssetEntity pump = ratedAsset(42.5);
		range(pump, "st:Leq", KpiRangeSeverity.SEVERE, 40, 45);
		setValue(pump, SonotecAttributes.KPI_SEVERITY_STATE, state.getUrl());
		try (SonotecSeverityGenerator generator = generator(pump)) {
			assertEquals(state, generator.getAssetKpiSeverityState(pump));
			assertEquals(priority, generator.getPriorityClass(pump));
		}
	}

	@Test
	void unknownStateNoRangeNoReferenceVariable() {
		AssetEntity unknownState = ratedAsset(42.5);
		range(unknownState, "st:Leq", KpiRangeSeverity.SEVERE, 40, 45);
		// An unknown state URL is treated as THRESHOLDS, so the range decides and gives HIGH.
		setValue(unknownState, SonotecAttributes.KPI_SEVERITY_STATE, "sonotec:severityStatusUnknown");
		AssetEntity noRange = ratedAsset(42.5);
		AssetEntity noReferenceVariable = ratedAsset(42.5);
		range(noReferenceVariable, "st:Leq", KpiRangeSeverity.SEVERE, 40, 45);
		// Clearing the reference variable leaves no KPI to rate. The result is no max severity and
		// DISABLED, even though a matching range exists.
		setValue(noReferenceVariable, CoreAttribute.ReferenceVariable, null);
		try (SonotecSeverityGenerator generator = generator(unknownState)) {
			assertEquals(SonotecSeverityState.THRESHOLDS, generator.getAssetKpiSeverityState(unknownState));
			assertEquals(HIGH, generator.getPriorityClass(unknownState));
			// One generator rates assets other than its controller's current asset.
			assertEquals(DISABLED, generator.getPriorityClass(noRange));
			assertEquals(Optional.empty(), generator.getOptionalMaxSeverity(noReferenceVariable));
			assertEquals(DISABLED, generator.getPriorityClass(noReferenceVariable));
		}
	}

	@Test
	void severityStateOfAColourOrName() {
		// Colour names map to states, a state's own name maps to itself, and anything else throws
		// IllegalArgumentException.
		assertEquals(SonotecSeverityState.DEFECTIVE_LEAKAGE, SonotecSeverityState.getSeverityState("RED"));
		assertEquals(SonotecSeverityState.MONITOR, SonotecSeverityState.getSeverityState("YELLOW"));
		assertEquals(SonotecSeverityState.OKAY, SonotecSeverityState.getSeverityState("GREEN"));
		assertEquals(SonotecSeverityState.NO_RATING, SonotecSeverityState.getSeverityState("NEUTRAL"));
		assertEquals(SonotecSeverityState.DEFECTIVE_BLOCKADE, SonotecSeverityState.getSeverityState("DEFECTIVE_BLOCKADE"));
		assertThrows(IllegalArgumentException.class, () -> SonotecSeverityState.getSeverityState("BLUE"));
	}
}
