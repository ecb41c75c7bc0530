package de.selsavel.utils;

import de.selsavel.server.MeasurementSystem;
import de.selsavel.server.rest.TrapTypeCategory;
import de.selsavel.server.tkap.TKAPNominalSize;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.tools.FileTools;
import de.selsavel.type.PropertyUnit;

import java.util.LinkedHashMap;

public class TKAPUtils {

  private TKAPUtils() {
  }

  /**
   * Exact zero returns a fixed 91, near the formula's 90.6; negative pressure or pressure above
   * 120 gives NaN.
   */
  private static double metricTrapTypeExpectedTempFromPressure(double pressure) {
    if (pressure == 0) {
      return 91;
    } else if (pressure > 120 || pressure < 0) {
      return Double.NaN;
    } else {
      // For example, pressure 1 gives gamma of about 5.791 and a result of about 109.2.
      final double gamma = Math.log((pressure + 1) / 610.78 * Math.pow(10, 5));
      return 234.175 * gamma / (17.08085 - gamma) / 1.1;
    }
  }

  /**
   * calculates the condensate temperature for steam at the given pressure
   * and return the result in the given measurement system.
   * 
   * @param msUtils {@link MeasurementSystemUtils} instance
   * @param ms target measurement system
   * @param pressure steam pressure, depending on {@code ms}
   * @return temperature, depending on {@code ms}
   */
  public static double calcExpectedOutsideTempFromPressure(MeasurementSystemUtils msUtils, MeasurementSystem ms,
      double pressure) {
    // The formula takes metric pressure, so the input is converted to metric from the unit ms uses
    // for bar.
    final var fromUnit = msUtils.convertToMeasurementSystem(ms, PropertyUnit.BAR);
    final var valueForMetricCalculation = msUtils.convertValueToMeasurementSystem(MeasurementSystem.METRIC, fromUnit,
        pressure);

    final double metricTemperature = TKAPUtils.metricTrapTypeExpectedTempFromPressure(valueForMetricCalculation);

    return msUtils.convertValueToMeasurementSystem(ms, PropertyUnit.CelsiusDegree, metricTemperature);
  }

  public static double calcSteamLossPerHour(double steamPressurePSI, double orificeSizeMillimeter,
      double correctionFactorClosedMeasure, double correctionFactorMediaCharacteristic) {
    // Loss grows with the square of the orifice size: 100 psi, size 2 and factors of 1 give about
    // 108.5.
    return 0.271245 * steamPressurePSI * orificeSizeMillimeter * orificeSizeMillimeter
        * correctionFactorClosedMeasure * correctionFactorMediaCharacteristic;
  }

  public static double calcSteamLossPerYear(double steamLossPerHourPound, double productiveWorkHoursPerYear) {
    // For example, 108.5 per hour over 8000 hours gives 868 after dividing by 1000.
    return steamLossPerHourPound * productiveWorkHoursPerYear / 1000;
  }

  public static double calcSteamCostPerYear(double steamlossPoundPerYear, double usDollarsPerPound) {
    return steamlossPoundPerYear * usDollarsPerPound;
  }


  /**
   * Returns the orifice size for the given trap.
   * If the tuple can't be found in the list of sizes, returns 0.0.
   */
  public static double getSteamTrapOrificeSizeValue(TKAPNominalSize dn, TrapTypeCategory trapTypeCategory) {
    // The table is reloaded on every call; if loading gives nothing, the table is empty and the
    // result is 0.0.
    SonotecOrificeSizeTable steamTrapOrificeSizes = getSteamTrapOrificeSizeTable();

    if (steamTrapOrificeSizes.containsKey(trapTypeCategory.getUrl())
        && steamTrapOrificeSizes.get(trapTypeCategory.getUrl()).containsKey(dn.getDn())) {
      return steamTrapOrificeSizes.get(trapTypeCategory.getUrl()).get(dn.getDn());
    }

    return 0.0;
  }

  private static SonotecOrificeSizeTable getSteamTrapOrificeSizeTable() {
    return FileTools.loadJson(SonotecAttributes.class.getResourceAsStream("/sonotec-steamtrap-orifice-sizes.json"),
        SonotecOrificeSizeTable.class)
        .orElse(new SonotecOrificeSizeTable());
  }

  public static class SonotecOrificeSizeTable extends LinkedHashMap<String, LinkedHashMap<String, Double>> {
  }

}
