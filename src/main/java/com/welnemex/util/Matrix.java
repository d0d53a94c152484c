/*
 * Narrows a double array to a new float array of the same length, losing any precision beyond
 * float.
 */
package com.welnemex.util;

public class Matrix {
    public static float[] copyF(double[] values) {
        float[] copy = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = (float) values[i];
        }
        return copy;
    }
}
