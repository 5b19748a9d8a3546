/*
 * Ranks a target by distance and view direction, weighting a distance falloff by 0.7 and a facing
 * term by 0.3.
 */
package org.galderen.lc2h.core.async;

public final class FrustumScorer {
    private FrustumScorer() {}

    public static double scoreFor(double distanceSq, double lookDot) {
        // A squared distance below 1 is raised to 1, so the distance factor is at most 0.8.
        double d = Math.sqrt(Math.max(1.0, distanceSq));
        double distanceFactor = 1.0 / (1.0 + d * 0.25);
        double viewFactor = Math.max(0.0, (lookDot + 1.0) / 2.0);
        return distanceFactor * 0.7 + viewFactor * 0.3;
    }
}
