/*
 * Defines units with a scale and an offset to a shared base per dimension; convert takes a value
 * to the base with the source unit, then from the base with the target unit.
 */
package de.selsavel.type;

/**
 * A unit of measurement with its symbol. Each unit maps linearly to its dimension's base unit
 * (base = value * factor + offset), so temperatures convert with their offsets.
 */
public enum PropertyUnit {
	None(PropertyDimension.None, "", 1, 0),
	BAR(PropertyDimension.Pressure, "bar", 100000, 0),
	PSI(PropertyDimension.Pressure, "psi", 6894.757293168, 0),
	MilliMeter(PropertyDimension.Length, "mm", 0.001, 0),
	INCH(PropertyDimension.Length, "in", 0.0254, 0),
	Kilogram(PropertyDimension.Mass, "kg", 1, 0),
	Pound(PropertyDimension.Mass, "lb", 0.45359237, 0),
	Kelvin(PropertyDimension.Temperature, "K", 1, 0),
	CelsiusDegree(PropertyDimension.Temperature, "°C", 1, 273.15),
	FahrenheitDegree(PropertyDimension.Temperature, "°F", 5.0 / 9.0, 273.15 - 32 * 5.0 / 9.0),
	RankineDegree(PropertyDimension.Temperature, "°R", 5.0 / 9.0, 0),
	/** A signal level relative to 1 µV, as the device reports sound levels. */
	DeciBelMicroVolt(PropertyDimension.Level, "dBµV", 1, 0),
	/** A plain ratio in decibels, e.g. the crest factor. */
	DeciBel(PropertyDimension.Ratio, "dB", 1, 0);

	private final PropertyDimension dimension;
	private final String formula;
	private final double factor;
	private final double offset;

	PropertyUnit(PropertyDimension dimension, String formula, double factor, double offset) {
		this.dimension = dimension;
		this.formula = formula;
		this.factor = factor;
		this.offset = offset;
	}

	public PropertyDimension getDimension() {
		return dimension;
	}

	/** The unit's symbol, e.g. "bar" or "°C". */
	public String getFormula() {
		return formula;
	}

	/**
	 * Converts a value between two units of the same dimension.
	 *
	 * @throws IllegalArgumentException when the dimensions differ
	 */
	public static double convert(float value, PropertyUnit from, PropertyUnit to) {
		// Identical units return the input unchanged, only widened from float to double, without
		// the arithmetic.
		if (from == to) {
			return value;
		}
		// None, Level and Ratio each hold a single unit, so their units convert only to themselves
		// and any other target throws.
		if (from.dimension != to.dimension) {
			throw new IllegalArgumentException("cannot convert " + from + " to " + to);
		}
		// Example: 100 °C gives base 100 + 273.15 = 373.15 K, then (373.15 − 255.372) / (5/9) =
		// 212 °F; 1 bar to psi gives 100000 / 6894.757 ≈ 14.504.
		return (value * from.factor + from.offset - to.offset) / to.factor;
	}
}
