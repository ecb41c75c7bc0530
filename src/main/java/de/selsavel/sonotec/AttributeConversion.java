/*
 * Decodes a stored spectrogram blob into a time-by-frequency matrix of doubles while tracking its
 * smallest and largest value. SpectrogramInfo turns those bounds into a default view range, padded
 * by ten percent and clamped to fixed global limits.
 */
package de.selsavel.sonotec;

import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.util.Objects;

public class AttributeConversion {

    private AttributeConversion() {}

    public static class SpectrogramInfo {
        /**
         * Start at the opposite infinities so the first decoded sample replaces both bounds; with
         * no samples they stay infinite.
         */
        double absMin = Double.POSITIVE_INFINITY;
        double absMax = Double.NEGATIVE_INFINITY;

        // Padding only on default behavior
        final double PADDING_RATIO = 0.10;       // 10 % above/below

        // Global limits (ignore padding)
        final double GLOBAL_MIN = -10.0;         // minimum allowed scale
        final double GLOBAL_MAX = 115.0;         // maximum allowed scale

        double minFreq;
        double maxFreq;
        double[][] values;
        double duration;

        public SpectrogramInfo (double minFreq, double maxFreq, double min, double max, double[][] values, double duration) {
            this.minFreq = minFreq;
            this.maxFreq = maxFreq;
            this.absMax = max;
            this.absMin = min;
            this.values = values;
            this.duration = duration;
        }
        public SpectrogramInfo () {}

        public double getAbsMax () {return absMax;}
        public double getAbsMin () {return absMin;}
        public double getDuration () { return duration; }
        public double getMaxFreq() { return maxFreq; }
        public double getMinFreq () { return minFreq; }
        public double[][] getValues () { return values; }

        public void setMinFreq(double minFreq) {
            this.minFreq = minFreq;
        }

        public void setMaxFreq(double maxFreq) {
            this.maxFreq = maxFreq;
        }

        public double getGlobalMin() { return GLOBAL_MIN; }
        public double getGlobalMax() { return GLOBAL_MAX; }

        public double getDefaultViewMin() {
            return Math.max(absMin - getPadding(), GLOBAL_MIN);
        }

        public double getDefaultViewMax() {
            return Math.min(absMax + getPadding(), GLOBAL_MAX);
        }

        // ----------------------------------------------------------------------
        // INTERNAL: padding calculation only for default view
        // ----------------------------------------------------------------------
        private double getPadding() {
            // Padding is a tenth of the span after clamping to the global limits. For example,
            // absMin 20 and absMax 80 give 6, so the view is 14 to 86. If absMax is 200 it clamps
            // to 115, giving 9.5 and a view max capped at 115.
            return (Math.min(absMax, GLOBAL_MAX) - Math.max(absMin, GLOBAL_MIN)) * PADDING_RATIO;
        }
    }

    /**
     * Reads length times size little-endian doubles, row by row with time as the outer index. A
     * blob shorter than that throws BufferUnderflowException, and extra bytes are ignored.
     * Frequency range and duration are left at zero.
     */
    public static SpectrogramInfo wrapSpectrogram(BinaryValueEntity specEntity, int length, int size) {
        Objects.requireNonNull(specEntity);
        SpectrogramInfo result = new SpectrogramInfo();
        DoubleBuffer buff = ByteBuffer.wrap(specEntity.getBlockValues())
                .order(ByteOrder.LITTLE_ENDIAN)
                .asDoubleBuffer();
        result.values = new double[length][size];
        for (int t = 0; t < length; t++) {
            for (int f = 0; f < size; f++) {
                result.values[t][f] = buff.get();
                result.absMin = Math.min(result.absMin, result.values[t][f]);
                result.absMax = Math.max(result.absMax, result.values[t][f]);
            }
        }
        return result;
    }
}
