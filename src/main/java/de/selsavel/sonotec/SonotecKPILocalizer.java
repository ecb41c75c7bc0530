/*
 * Builds the caption shown for a KPI: a translated label, followed by its unit formula in brackets
 * when units are wanted and the KPI has a unit. The unit is first converted to the given
 * measurement system.
 */
package de.selsavel.sonotec;

import de.selsavel.server.MeasurementSystem;
import de.selsavel.tools.Translator;
import de.selsavel.type.PropertyUnit;
import de.selsavel.utils.MeasurementSystemUtils;

public class SonotecKPILocalizer {

    private SonotecKPILocalizer() {
    }

    public static String localizeKPI(Translator translator, String kpiId, MeasurementSystem ms, boolean includeUnits) {
        var optKpiConfig = SonotecKPIs.getKpiConfigFromKpiId(kpiId);
        if (optKpiConfig.isPresent()) {
            return localizeKPI(translator, optKpiConfig.get(), ms, includeUnits);
        } else {
            // Unknown KPI identifiers come back unchanged instead of failing.
            return kpiId;
        }
    }

    public static String localizeKPI(Translator translator, SonotecKPIs.KpiConfig kpiConfig, MeasurementSystem ms, boolean includeUnits) {
        if (includeUnits) {
            var unit = kpiConfig.getUnit();
            if (unit != PropertyUnit.None) {
                return localizeKPIWithUnits(translator, kpiConfig.getKpi(), unit, ms);
            }
        }
        return localizeKPIWithoutUnits(translator, kpiConfig.getKpi());
    }

    private static String localizeKPIWithoutUnits(Translator translator, String kpiId) {
        // Every colon becomes a dot, so st:Leq looks up kpi.st.Leq.caption.
        return translator.text("kpi." + kpiId.replace(":", ".") + ".caption");
    }

    private static String localizeKPIWithUnits(Translator translator, String kpiId, PropertyUnit unit, MeasurementSystem ms) {

        // Conversion comes first so the bracketed formula belongs to the chosen measurement
        // system.
        unit = new MeasurementSystemUtils().convertToMeasurementSystem(ms, unit);
        var formula = unit.getFormula();
        return translator.text("kpi." + kpiId.replace(":", ".") + ".caption") + " [" + formula + "]";
    }

}
