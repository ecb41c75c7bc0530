package de.selsavel.utils;

import java.util.Objects;

/**
 * This is a utility class which provides functions for double values and
 * arrays.
 */
public class DoubleUtils {

    private DoubleUtils() {
    }

    /**
     * This method determines the smallest value in a given double array.
     *
     * @param doubleArray double array containing values
     * @return the smallest value in the array
     */
    public static double getMin(double[] doubleArray) {
        Objects.requireNonNull(doubleArray);

        // An empty array throws instead of returning a sentinel value.
        if (doubleArray.length == 0) {
            throw new IllegalArgumentException("double array is empty");
        }

        double min = doubleArray[0];
        for (double value : doubleArray) {
            // Comparisons with NaN are false, so NaN entries never replace the minimum. A NaN
            // first element is returned as is.
            if (value < min) {
                min = value;
            }
        }

        return min;
    }

    /**
     * This method determines the largest value in a given double array.
     *
     * @param doubleArray double array containing values
     * @return the largest value in the array
     */
    public static double getMax(double[] doubleArray) {
        Objects.requireNonNull(doubleArray);

        if (doubleArray.length == 0) {
            throw new IllegalArgumentException("double array is empty");
        }

        double max = doubleArray[0];
        for (double value : doubleArray) {
            // As in getMin, NaN entries are never picked unless the first element is NaN.
            if (value > max) {
                max = value;
            }
        }

        return max;
    }
}
