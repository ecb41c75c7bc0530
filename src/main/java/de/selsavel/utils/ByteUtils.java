package de.selsavel.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/**
 * This is a utility class which provides functions for converting byte arrays
 * into short arrays and vice-versa. Also it covers conversions between double
 * and float to byte arrays and vice-versa.
 */
public class ByteUtils {

    private ByteUtils() {
    }

    /**
     * This method converts a byte array into a short array and respects given
     * byte order. <br>
     * <br>
     * The byte order must match with the byte order chosen for the short array!
     *
     * @param bytes byte array to converted to a short array
     * @param bo {@link ByteOrder} to respect when converting the byte array
     * @return a valid short array casted from given byte array
     */
    public static short[] byteToShortArray(byte[] bytes, ByteOrder bo) {
        Objects.requireNonNull(bytes);
        // Integer division drops an odd trailing byte, e.g. 5 bytes give 2 shorts.
        short[] shortArray = new short[bytes.length / 2];
        // The order must be set before asShortBuffer, because a view buffer keeps the byte order
        // its buffer had when the view was created.
        ByteBuffer.wrap(bytes).order(bo).asShortBuffer().get(shortArray);
        return shortArray;
    }

    /**
     * This method converts a short array into byte array and respects given
     * byte order.
     *
     * @param shortArray short array to converted to a byte array
     * @param bo byte order
     * @return a valid byte array casted from given short array
     */
    public static byte[] shortToByteArray(short[] shortArray, ByteOrder bo) {
        Objects.requireNonNull(shortArray);
        // Two bytes per short, e.g. 3 shorts give 6 bytes.
        byte[] bytes = new byte[shortArray.length * 2];
        ByteBuffer.wrap(bytes).order(bo).asShortBuffer().put(shortArray);
        return bytes;
    }

    /**
     * This method converts a short array to double array with the same size.
     *
     * @param shortArray short array to be converted
     * @return a valid double array containing the numbers of the given short
     * array
     */
    public static double[] shortToDoubleArray(short[] shortArray) {
        Objects.requireNonNull(shortArray);
        double[] transformed = new double[shortArray.length];
        for (int i = 0; i < shortArray.length; i++) {
            // Widening short to double is exact.
            transformed[i] = shortArray[i];
        }
        return transformed;
    }

    /**
     * This method converts a double array into byte array and respects given
     * byte order.
     *
     * @param doubleArray double array to converted to a byte array
     * @param bo byte order
     * @return a valid byte array casted from given double array
     */
    public static byte[] doubleToByteArray(double[] doubleArray, ByteOrder bo) {
        Objects.requireNonNull(doubleArray);
        // Eight bytes per double, e.g. 3 doubles give 24 bytes.
        byte[] bytes = new byte[doubleArray.length * 8];
        ByteBuffer.wrap(bytes).order(bo).asDoubleBuffer().put(doubleArray);
        return bytes;
    }

    /**
     * This method converts a byte array into a double array and respects given
     * byte order. <br>
     * <br>
     * The byte order must match with the byte order chosen for the double array!
     *
     * @param bytes byte array to converted to a double array
     * @param bo byte order
     * @return a valid double array casted from given byte array
     */
    public static double[] byteToDoubleArray(byte[] bytes, ByteOrder bo) {
        Objects.requireNonNull(bytes);
        // Unlike byteToShortArray, a length that is not a multiple of 8 is rejected instead of
        // truncated.
        if (bytes.length % 8 != 0) {
            throw new IllegalArgumentException("given bytes are not an double array");
        }
        double[] doubleArray = new double[bytes.length / 8];
        ByteBuffer.wrap(bytes).order(bo).asDoubleBuffer().get(doubleArray);
        return doubleArray;
    }

    /**
     * This method converts a byte array containing short values into a byte
     * array the contains the same values as 8 byte doubles stored as bytes. It
     * respects given byte order.
     *
     * @param shortBytes byte array with short values
     * @param bo byte order
     *
     * @return byte array with double values
     */
    public static byte[] shortByteArrayToDoubleByteArray(byte[] shortBytes, ByteOrder bo) {
        // The output is four times the input length. For example, 4 bytes give 2 shorts, which
        // give 16 bytes. The same order is used to read and to write.
        short[] shortArray = byteToShortArray(shortBytes, bo);
        double[] doubles = shortToDoubleArray(shortArray);
        return doubleToByteArray(doubles, bo);
    }

    /**
     * This method converts a float array to double array with the same size.
     *
     * @param floatArray float array to be converted
     * @return a valid double array containing the numbers of the given float
     * array
     */
    public static double[] floatToDoubleArray(float[] floatArray) {
        Objects.requireNonNull(floatArray);
        double[] transformed = new double[floatArray.length];
        for (int i = 0; i < floatArray.length; i++) {
            // Widening float to double is exact.
            transformed[i] = floatArray[i];
        }
        return transformed;
    }

    /**
     * This method converts a byte array into a float array and respects given
     * byte order.
     *
     * @param bytes byte array to be converted to a float array
     * @param bo byte order
     * @return a valid float array casted from given byte array
     */
    public static float[] byteToFloatArray(byte[] bytes, ByteOrder bo) {
        Objects.requireNonNull(bytes);
        // The length must be a multiple of 4. Leftover bytes are rejected, not dropped.
        if (bytes.length % 4 != 0) {
            throw new IllegalArgumentException("given bytes are not a float array");
        }
        float[] floatArray = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(bo).asFloatBuffer().get(floatArray);
        return floatArray;
    }

    /**
     * This method converts a float array into byte array and respects given
     * byte order.
     *
     * @param floatArray float array to be converted to a byte array
     * @param bo byte order
     * @return a valid byte array casted from given float array
     */
    public static byte[] floatToByteArray(float[] floatArray, ByteOrder bo) {
        Objects.requireNonNull(floatArray);
        byte[] bytes = new byte[floatArray.length * 4];
        ByteBuffer.wrap(bytes).order(bo).asFloatBuffer().put(floatArray);
        return bytes;
    }

    /**
     * This method converts a byte array containing float values into a byte
     * array that contains the same values as 8 byte doubles stored as bytes. It
     * respects given byte order.
     *
     * @param floatBytes byte array with float values
     * @param bo byte order
     *
     * @return byte array with double values
     */
    public static byte[] floatByteArrayToDoubleByteArray(byte[] floatBytes, ByteOrder bo) {
        // The output is twice the input length. For example, 8 bytes give 2 floats, which give 16
        // bytes, read and written in the same order.
        float[] floatArray = byteToFloatArray(floatBytes, bo);
        double[] doubles = floatToDoubleArray(floatArray);
        return doubleToByteArray(doubles, bo);
    }
}
