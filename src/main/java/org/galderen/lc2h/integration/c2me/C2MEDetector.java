/*
 * Deprecated wrapper that calls the detection package's C2MEDetector and converts its
 * DetectionResult into this older Result type. The conversion uses the local Type enum, and a
 * missing display name becomes an empty string.
 */
package org.galderen.lc2h.integration.c2me;

import org.galderen.lc2h.integration.c2me.detection.DetectionResult;

@Deprecated
public final class C2MEDetector {

    public enum Type {
        UNKNOWN,
        C2ME_FABRIC,
        C2ME_FORGE,
        SINYTRA
    }

    /**
     * Immutable; the private constructor means detect is the only place that creates one.
     */
    public static final class Result {
        private final boolean present;
        private final String detectedName;
        private final Type detectedType;

        private Result(boolean present, String detectedName, Type detectedType) {
            this.present = present;
            this.detectedName = detectedName;
            this.detectedType = detectedType;
        }

        public boolean isPresent() {
            return present;
        }

        public String getDetectedName() {
            return detectedName;
        }

        public Type getDetectedType() {
            return detectedType;
        }
    }

    private C2MEDetector() {
    }

    public static Result detect() {
        DetectionResult detection = org.galderen.lc2h.integration.c2me.detection.C2MEDetector.detect();
        boolean present = detection.isPresent();
        String name = detection.displayName().orElse("");
        Type type = mapType(detection.type());
        return new Result(present, name, type);
    }

    /**
     * Maps the three known types one-to-one, renaming C2ME_SINYTRA to SINYTRA; any other value,
     * including a non-C2ME detection, becomes UNKNOWN.
     */
    private static Type mapType(DetectionResult.Type type) {
        switch (type) {
            case C2ME_FABRIC:
                return Type.C2ME_FABRIC;
            case C2ME_FORGE:
                return Type.C2ME_FORGE;
            case C2ME_SINYTRA:
                return Type.SINYTRA;
            default:
                return Type.UNKNOWN;
        }
    }
}
