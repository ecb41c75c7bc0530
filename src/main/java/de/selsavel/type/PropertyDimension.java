/*
 * Tags each unit; convert refuses pairs whose dimensions differ.
 */
package de.selsavel.type;

/**
 * The physical dimension of a {@link PropertyUnit}; units convert only within one dimension.
 */
public enum PropertyDimension {
	None, Pressure, Length, Mass, Temperature, Level, Ratio
}
