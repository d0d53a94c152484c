/*
 * Keeps evenly spaced reflectance samples, holding the given array without copying, and maps them
 * to Lab through the illuminant and observer tables.
 */
package com.welnemex.color;

/**
 * Reflectance values sampled from {@code start} nm every {@code step} nm.
 */
public class SpectralCurve {
    private final double[] data;
    private final int start;
    private final int step;

    public SpectralCurve(double[] data, int start, int step) {
        this.data = data;
        this.start = start;
        this.step = step;
    }

    public double[] getRawData() {
        return data;
    }

    /**
     * Sums reflectance x illuminant x colour matching function at 10 nm from 400 to 710 nm and
     * converts the tristimulus values to CIE L*a*b* against the perfect white under the same
     * illuminant and observer, so that a reflectance of 1 everywhere is L=100. Wavelengths outside
     * the curve count as zero reflectance.
     */
    public LabColor toLab(Illuminants illuminant, Observer observer) {
        double[] xyz = new double[3];
        double[] white = new double[3];
        // The illuminant's power table sets the number of steps; observer.xyz must have at least
        // as many columns.
        for (int i = 0; i < illuminant.power.length; i++) {
            // Wavelength to sample index: with start 380 and step 5, 430 nm gives (430 - 380) / 5
            // = 10.
            int index = (400 + 10 * i - start) / step;
            double reflectance = index >= 0 && index < data.length ? data[index] : 0;
            for (int c = 0; c < 3; c++) {
                double weight = illuminant.power[i] * observer.xyz[c][i];
                white[c] += weight;
                xyz[c] += reflectance * weight;
            }
        }
        // Ratios to the white sum: a reflectance of 0.5 everywhere gives 0.5, f of about 0.794 and
        // L of about 76.1.
        double fx = f(xyz[0] / white[0]);
        double fy = f(xyz[1] / white[1]);
        double fz = f(xyz[2] / white[2]);
        return new LabColor(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz));
    }

    private static double f(double t) {
        double delta = 6.0 / 29;
        // The CIE threshold (6/29)^3, about 0.008856, switches from the cube root to the linear
        // segment.
        return t > delta * delta * delta ? Math.cbrt(t) : t / (3 * delta * delta) + 4.0 / 29;
    }
}
