/*
 * Computes the CIEDE2000 difference between two LabColor values, reached through LabColor.compare.
 * Types names the one formula offered, and the private helpers work in degrees.
 */
package com.welnemex.color;

public class ColorDelta {
    public enum Types {
        DeltaE2000
    }

    /**
     * CIEDE2000 colour difference with the parametric factors kL = kC = kH = 1.
     */
    static double deltaE2000(LabColor x, LabColor y) {
        double cMean7 = Math.pow((Math.hypot(x.a, x.b) + Math.hypot(y.a, y.b)) / 2, 7);
        // Chroma compensation: g is 0.5 for neutral colours and falls towards 0 as mean chroma
        // grows past 25, stretching a* most for low-chroma pairs.
        double g = 0.5 * (1 - Math.sqrt(cMean7 / (cMean7 + Math.pow(25, 7))));
        double a1 = (1 + g) * x.a;
        double a2 = (1 + g) * y.a;
        double c1 = Math.hypot(a1, x.b);
        double c2 = Math.hypot(a2, y.b);
        double h1 = hue(x.b, a1);
        double h2 = hue(y.b, a2);

        // The hue difference is zero when either colour has no chroma, and is otherwise wrapped
        // into [-180, 180]: h1 = 350 and h2 = 10 give -340, then 20.
        double dh = c1 * c2 == 0 ? 0 : h2 - h1;
        if (dh > 180) dh -= 360;
        else if (dh < -180) dh += 360;
        double dL = y.l - x.l;
        double dC = c2 - c1;
        double dH = 2 * Math.sqrt(c1 * c2) * Math.sin(Math.toRadians(dh / 2));

        double lMean = (x.l + y.l) / 2;
        double cMean = (c1 + c2) / 2;
        double hMean = h1 + h2;
        if (c1 * c2 != 0) {
            // Mean hue across the 0/360 seam: h1 = 350 and h2 = 10 sum to 360 and differ by 340,
            // so 360 is taken off and halving gives 0 rather than 180. With a neutral colour, the
            // sum is kept unhalved.
            if (Math.abs(h1 - h2) > 180) hMean += hMean < 360 ? 360 : -360;
            hMean /= 2;
        }
        double t = 1 - 0.17 * cos(hMean - 30) + 0.24 * cos(2 * hMean)
                + 0.32 * cos(3 * hMean + 6) - 0.20 * cos(4 * hMean - 63);
        // Rotation term, largest (30) at a mean hue of 275 degrees and fading within a few tens of
        // degrees of it.
        double dTheta = 30 * Math.exp(-Math.pow((hMean - 275) / 25, 2));
        double cMeanPrime7 = Math.pow(cMean, 7);
        double rC = 2 * Math.sqrt(cMeanPrime7 / (cMeanPrime7 + Math.pow(25, 7)));
        double sL = 1 + 0.015 * Math.pow(lMean - 50, 2) / Math.sqrt(20 + Math.pow(lMean - 50, 2));
        double sC = 1 + 0.045 * cMean;
        double sH = 1 + 0.015 * cMean * t;
        double rT = -Math.sin(Math.toRadians(2 * dTheta)) * rC;
        return Math.sqrt(Math.pow(dL / sL, 2) + Math.pow(dC / sC, 2) + Math.pow(dH / sH, 2)
                + rT * (dC / sC) * (dH / sH));
    }

    private static double hue(double b, double a) {
        if (a == 0 && b == 0) return 0;
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
