/*
 * Converts Gson arrays into primitive arrays of the same length and order.
 */
package com.welnemex.util.json;

import com.google.gson.JsonArray;

public class JSONSerializer {
    public static double[] toDoubles(JsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            // Each element must be a numeric primitive; anything else makes Gson throw, and the
            // whole conversion fails.
            values[i] = array.get(i).getAsDouble();
        }
        return values;
    }

    public static float[] toFloats(JsonArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }
}
