package de.selsavel.utils;

import de.selsavel.server.MeasurementSystem;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.SonotecKPIs;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import security.Subjects;

/**
 * Holds no state; every method depends only on its arguments and stored attributes.
 */
public class MeasurementSystemUtils {

    /**
     * converts given unit to given measurement system and returns new
     * measurement unit
     *
     * @param ms measurement system
     * @param from measurement unit
     * @return the unit in the given measurement system
     */
    public PropertyUnit convertToMeasurementSystem(MeasurementSystem ms, PropertyUnit from) {
        // Units of any dimension not listed below are returned unchanged.
        PropertyUnit to = from;

        if (from.getDimension() == PropertyDimension.Pressure) {
            // The target depends only on the system: any pressure unit becomes BAR for METRIC and
            // PSI for every other system.
            to = ms == MeasurementSystem.METRIC ? PropertyUnit.BAR : PropertyUnit.PSI;
        } else if (from.getDimension() == PropertyDimension.Length) {
            to = ms == MeasurementSystem.METRIC ? PropertyUnit.MilliMeter : PropertyUnit.INCH;
        } else if (from.getDimension() == PropertyDimension.Mass) {
            to = ms == MeasurementSystem.METRIC ? PropertyUnit.Kilogram : PropertyUnit.Pound;
        } else if (from.getDimension() == PropertyDimension.Temperature) {
            // Relative scales stay relative and absolute scales stay absolute. Any other
            // temperature unit is left unchanged.
            if(from == PropertyUnit.CelsiusDegree || from == PropertyUnit.FahrenheitDegree){
                to = ms == MeasurementSystem.METRIC ? PropertyUnit.CelsiusDegree : PropertyUnit.FahrenheitDegree;
            } else if(from == PropertyUnit.Kelvin || from == PropertyUnit.RankineDegree){
                to = ms == MeasurementSystem.METRIC ? PropertyUnit.Kelvin : PropertyUnit.RankineDegree;
            }
        }

        return to;
    }

    /**
     * This method converts a value into the corresponding value in the given
     * measurement system.
     *
     * @param ms measurement system
     * @param from unit of value
     * @param value value to convert
     * @return converted value
     */
    public double convertValueToMeasurementSystem(MeasurementSystem ms, PropertyUnit from, double value) {
        PropertyUnit to = convertToMeasurementSystem(ms, from);

        // The value is narrowed to float first, so only about 7 significant digits survive, e.g.
        // 123456789.0 becomes 123456792.0.
        return PropertyUnit.convert((float) value, from, to);
    }

    /**
     * The target unit is resolved once for the whole array. Each element is narrowed to float as
     * in convertValueToMeasurementSystem.
     */
    public double[] convertArrayToMeasurementSystem(MeasurementSystem ms, PropertyUnit from, double[] values) {
        PropertyUnit to = convertToMeasurementSystem(ms, from);

        int length = values.length;
        double[] output = new double[length];
        for (int index = 0; index < length; index++) {
            output[index] = PropertyUnit.convert((float) values[index], from, to);
        }

        return output;
    }

    /**
     * Return the suiting unit for the provided KPI id, based on the provided MeasurementSystem
     */
    public String getUnitForKpiIdInMeasurementSystem(MeasurementSystem ms, String kpiId) {
        // An unknown KPI id gives "n/a".
        return SonotecKPIs.getKpiConfigFromKpiId(kpiId)
                .map(SonotecKPIs.KpiConfig::getUnit)
                .map(unit -> convertToMeasurementSystem(ms, unit))
                .map(PropertyUnit::getFormula)
                .orElse("n/a");
    }

    /**
     * Returns the MeasurementSystem of the currently logged in User.
     * Defaults to {@link MeasurementSystem#METRIC} if none is set.
     */
    public MeasurementSystem getCurrentMeasurementSystem(CustomerProject project) {
        // A missing or unrecognised measurement system attribute on the current user falls back to
        // METRIC.
        return DAOs.with(AttributeDAO.class, project.getRealm(),
                        dao -> dao.getAttributeValue(Subjects.getCurrentUser(),
                                                     project.getProjectConfiguration(),
                                                     SonotecAttributes.MEASUREMENT_SYSTEM,
                                                     String.class))
                .flatMap(MeasurementSystem::fromUrl)
                .orElse(MeasurementSystem.METRIC);
    }
}
