/*
 * Checks the steam-trap calculations in TKAPUtils and the unit conversions in PropertyUnit and
 * MeasurementSystemUtils that these calculations and the KPI displays rely on. The first test
 * chains each result into the next step: pressure, then orifice, then steam loss per hour and per
 * year, then cost per year.
 */
package de.selsavel;

import static de.selsavel.server.MeasurementSystem.IMPERIAL;
import static de.selsavel.server.MeasurementSystem.METRIC;
import static de.selsavel.type.PropertyUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import de.selsavel.server.rest.TrapTypeCategory;
import de.selsavel.server.tkap.TKAPNominalSize;
import de.selsavel.type.PropertyUnit;
import de.selsavel.utils.MeasurementSystemUtils;
import de.selsavel.utils.TKAPUtils;

import org.junit.jupiter.api.Test;

/** Steam-trap figures, and the unit conversions they and the KPI values rest on. */
class TkapTest {

	private final MeasurementSystemUtils units = new MeasurementSystemUtils();

	@Test
	void steamTrapFigures() {
		// 6 bar, DN 15 ball float trap, 8000 h a year, 0.02 per unit of steam
		assertEquals(149.410, TKAPUtils.calcExpectedOutsideTempFromPressure(units, METRIC, 6), 1e-3);
		// A DN15 ball float trap gives an orifice value of 4.0, while the EMPTY size gives 0.0.
		double orifice = TKAPUtils.getSteamTrapOrificeSizeValue(TKAPNominalSize.DN15, TrapTypeCategory.BALL_FLOAT);
		assertEquals(4.0, orifice);
		// The loss formula takes psi: 6 × 14.50377 ≈ 87.0226.
		double psi = PropertyUnit.convert(6, BAR, PSI);
		assertEquals(87.0226, psi, 1e-4);
		double perHour = TKAPUtils.calcSteamLossPerHour(psi, orifice, 1, 1);
		assertEquals(377.671, perHour, 1e-3);
		// Yearly loss is hourly loss × hours / 1000, so 377.671 × 8000 / 1000 ≈ 3021.37. The
		// yearly cost is that × 0.02 ≈ 60.427.
		double perYear = TKAPUtils.calcSteamLossPerYear(perHour, 8000);
		assertEquals(3021.370, perYear, 1e-3);
		assertEquals(60.427, TKAPUtils.calcSteamCostPerYear(perYear, 0.02), 1e-3);
		assertEquals("15 / ½\"", TKAPNominalSize.DN15.getValue());
		assertEquals("15", TKAPNominalSize.DN15.getValue(METRIC));
		// Below, the same pressure in psi gives 149.410 × 1.8 + 32 = 300.938 °F, which is the
		// metric result converted.
		assertEquals("½\"", TKAPNominalSize.DN15.getValue(IMPERIAL));
		// the same pressure given in psi gives the temperature in °F
		assertEquals(300.938, TKAPUtils.calcExpectedOutsideTempFromPressure(units, IMPERIAL, 87.0226), 1e-2);
	}

	@Test
	void expectedTemperatureOutsideTheFormulasRange() {
		// At 0, the metric result is 91.0 and the imperial one is 91 × 1.8 + 32 = 195.8. Pressures
		// of -1 and 121 lie outside the accepted range and give NaN instead of throwing.
		assertEquals(91.0, TKAPUtils.calcExpectedOutsideTempFromPressure(units, METRIC, 0));
		assertEquals(195.8, TKAPUtils.calcExpectedOutsideTempFromPressure(units, IMPERIAL, 0), 1e-3);
		assertTrue(Double.isNaN(TKAPUtils.calcExpectedOutsideTempFromPressure(units, METRIC, 121)));
		assertTrue(Double.isNaN(TKAPUtils.calcExpectedOutsideTempFromPressure(units, METRIC, -1)));
	}

	@Test
	void steamLossFormulas() {
		// Changing the last two arguments from 1, 1 to 0.25, 2 halves the hourly loss, from
		// 108.498 to 54.249.
		assertEquals(108.498, TKAPUtils.calcSteamLossPerHour(100, 2, 1, 1), 1e-3);
		assertEquals(54.249, TKAPUtils.calcSteamLossPerHour(100, 2, 0.25, 2), 1e-3);
		// 108.5 × 8000 / 1000 = 868 exactly.
		assertEquals(868.0, TKAPUtils.calcSteamLossPerYear(108.5, 8000), 1e-9);
		// An EMPTY nominal size has no value and a zero orifice.
		assertEquals(0.0, TKAPUtils.getSteamTrapOrificeSizeValue(TKAPNominalSize.EMPTY, TrapTypeCategory.BALL_FLOAT));
		assertEquals("", TKAPNominalSize.EMPTY.getValue());
		assertFalse(TKAPNominalSize.EMPTY.hasValue());
	}

	@Test
	void unitConversions() {
		assertEquals(14.50377, PropertyUnit.convert(1, BAR, PSI), 1e-5);
		assertEquals(212.0, PropertyUnit.convert(100, CelsiusDegree, FahrenheitDegree), 1e-4);
		assertEquals(-40.0, PropertyUnit.convert(-40, FahrenheitDegree, CelsiusDegree), 1e-4);
		assertEquals(273.15, PropertyUnit.convert(0, CelsiusDegree, Kelvin), 1e-4);
		// 491.67 °R / 1.8 = 273.15 K, and the float argument loses precision, hence the 1e-3
		// tolerance.
		assertEquals(273.15, PropertyUnit.convert(491.67f, RankineDegree, Kelvin), 1e-3);
		assertEquals(25.4, PropertyUnit.convert(1, INCH, MilliMeter), 1e-9);
		assertEquals(2.20462, PropertyUnit.convert(1, Kilogram, Pound), 1e-5);
		// Converting between unrelated quantities throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> PropertyUnit.convert(1, BAR, Kelvin));

		// Each system maps a unit to its counterpart, and keeps units that are already native or
		// have no counterpart, such as DeciBelMicroVolt.
		assertEquals(PSI, units.convertToMeasurementSystem(IMPERIAL, BAR));
		assertEquals(BAR, units.convertToMeasurementSystem(METRIC, PSI));
		assertEquals(INCH, units.convertToMeasurementSystem(IMPERIAL, MilliMeter));
		assertEquals(Kilogram, units.convertToMeasurementSystem(METRIC, Pound));
		assertEquals(FahrenheitDegree, units.convertToMeasurementSystem(IMPERIAL, CelsiusDegree));
		assertEquals(RankineDegree, units.convertToMeasurementSystem(IMPERIAL, Kelvin));
		assertEquals(Kelvin, units.convertToMeasurementSystem(METRIC, RankineDegree));
		assertEquals(DeciBelMicroVolt, units.convertToMeasurementSystem(IMPERIAL, DeciBelMicroVolt));
		// Value conversion also works towards metric: 14.503774 psi is 1 bar.
		assertEquals(1.0, units.convertValueToMeasurementSystem(METRIC, PSI, 14.503774), 1e-6);
		// The result passes through float. Near 1.2e8, adjacent floats are 8 apart, so 123456789
		// rounds to 123456792.
		assertEquals(123456792.0, units.convertValueToMeasurementSystem(METRIC, BAR, 123456789.0)); // as a float
		assertArrayEquals(new double[] { 32.0, 212.0 },
			units.convertArrayToMeasurementSystem(IMPERIAL, CelsiusDegree, new double[] { 0, 100 }), 1e-4);
		// The unit text follows the KPI's unit in the given system, and an unknown KPI gives n/a.
		assertEquals("°F", units.getUnitForKpiIdInMeasurementSystem(IMPERIAL, "st:T1"));
		assertEquals("K", units.getUnitForKpiIdInMeasurementSystem(METRIC, "st:deltaT"));
		assertEquals("n/a", units.getUnitForKpiIdInMeasurementSystem(METRIC, "st:unknown"));
	}
}
