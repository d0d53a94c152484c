/*
 * Checks the colour code against fixed reference numbers: Lab of a reflectance ramp under two
 * illuminant and observer pairs, CIEDE2000 differences of five colour pairs, and Lab back to hex
 * and an int colour.
 */
package com.welnemex.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTest {
    /**
     * Expected values summed by hand in Python over the full 340-830 nm CIE tables (zero
     * reflectance outside 400-710 nm, white over 400-710 nm), then CIE Lab.
     */
    @Test
    public void toLabOfSpectrum() {
        double[] ramp = new double[32];
        for (int i = 0; i < ramp.length; i++) ramp[i] = 0.1 + 0.025 * i;
        // The 32 samples run from 0.1 to 0.875 and start at 400 nm in 10 nm steps, so they end at
        // 710 nm, the range the expected values assume.
        SpectralCurve curve = new SpectralCurve(ramp, 400, 10);
        assertLab(76.1293, 10.2259, 33.8141, curve.toLab(Illuminants.D50, Observer.TWO_DEGREE));
        assertLab(74.6831, 8.1881, 33.5917, curve.toLab(Illuminants.D65, Observer.TEN_DEGREE));
    }

    /** Pairs 1, 7, 13, 15 and 17 of Sharma, Wu and Dalal's CIEDE2000 test data. */
    @Test
    public void deltaE2000() {
        // Each row is L, a, b of the first colour, then of the second, then the expected
        // difference; rows three and four differ only by 0.0002 in the last b.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, 2.5, 0, 73, 25, -18, 27.1492}};
        for (double[] p : pairs) {
            assertEquals(p[6], new LabColor(p[0], p[1], p[2]).compare(ColorDelta.Types.DeltaE2000, new LabColor(p[3], p[4], p[5])), 1e-4);
        }
    }

    @Test
    public void toHexOfD50Lab() {
        assertEquals("#FF0000", new LabColor(54.2917, 80.8049, 69.8910).toHex());
        assertEquals(0xFFFFFFFF, new LabColor(100, 0, 0).toColor());
    }

    private static void assertLab(double l, double a, double b, LabColor lab) {
        assertEquals(l, lab.l, 1e-3);
        assertEquals(a, lab.a, 1e-3);
        assertEquals(b, lab.b, 1e-3);
    }
}
