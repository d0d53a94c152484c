/*
 * Holds an L*a*b* triple, package-visible so ColorDelta reads it directly, and turns it into
 * display forms. toColor goes from Lab to XYZ against the D50 white, Bradford-adapts to D65, then
 * produces linear sRGB, gamma-encoded sRGB and clamped bytes. toHex builds on toColor, and compare
 * on ColorDelta.
 */
package com.welnemex.color;

import java.util.HashMap;
import java.util.Map;

/**
 * A CIE L*a*b* colour, relative to D50 when turned into sRGB.
 */
public class LabColor {
    /**
     * D50 white with Y = 1, so L = 100 and a = b = 0 give the white itself and an output of about
     * #FFFFFF.
     */
    private static final double[] D50_WHITE = {0.96422, 1.0, 0.82521};
    private static final double[][] BRADFORD_D50_TO_D65 = {
            {0.9555766, -0.0230393, 0.0631636},
            {-0.0282895, 1.0099416, 0.0210077},
            {0.0122982, -0.0204830, 1.3299098}};
    private static final double[][] XYZ_TO_SRGB = {
            {3.2404542, -1.5371385, -0.4985314},
            {-0.9692660, 1.8760108, 0.0415560},
            {0.0556434, -0.2040259, 1.0572252}};

    final double l;
    final double a;
    final double b;

    public LabColor(double l, double a, double b) {
        this.l = l;
        this.a = a;
        this.b = b;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("l", l);
        map.put("a", a);
        map.put("b", b);
        return map;
    }

    /**
     * @return an opaque ARGB colour in sRGB (Bradford adapted to D65), each channel clamped
     */
    public int toColor() {
        double fy = (l + 16) / 116;
        double[] xyz = {
                D50_WHITE[0] * fInverse(fy + a / 500),
                D50_WHITE[1] * fInverse(fy),
                D50_WHITE[2] * fInverse(fy - b / 200)};
        double[] rgb = multiply(XYZ_TO_SRGB, multiply(BRADFORD_D50_TO_D65, xyz));
        // Starts as the alpha byte, which three 8-bit shifts push to the top: channels 255, 128
        // and 0 give 0xFFFF8000.
        int color = 0xFF;
        for (double linear : rgb) {
            double v = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
            // Out-of-gamut channels are clipped to 0 or 255 rather than mapped.
            color = (color << 8) | (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
        }
        return color;
    }

    public String toHex() {
        // Masking drops alpha and %06X pads with zeros, so 0xFF008000 gives "#008000".
        return String.format("#%06X", toColor() & 0xFFFFFF);
    }

    /**
     * @return the colour difference of the given type between this colour and the other
     */
    public double compare(ColorDelta.Types type, LabColor other) {
        return ColorDelta.deltaE2000(this, other);
    }

    private static double fInverse(double t) {
        double delta = 6.0 / 29;
        // Inverts the Lab f: a cube above 6/29, a linear segment below it.
        return t > delta ? t * t * t : 3 * delta * delta * (t - 4.0 / 29);
    }

    private static double[] multiply(double[][] m, double[] v) {
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
        }
        return r;
    }
}
