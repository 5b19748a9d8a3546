/*
 * Immutable value reporting what detection found: the variant type, optional mod metadata, and two
 * capability flags. The nullable text fields are exposed as Optionals. isPresent() looks only at
 * the type, so an UNKNOWN result can still carry a display name, as the resource fallback does.
 * equals and hashCode cover all six fields, so results compare by value.
 */
package org.galderen.lc2h.integration.c2me.detection;

import java.util.Objects;
import java.util.Optional;

public final class DetectionResult {

    /**
     * UNKNOWN means no recognised variant; ModuleRegistry has no entry for it and resolves it to
     * its conservative fallback.
     */
    public enum Type {
        UNKNOWN,
        C2ME_FABRIC,
        C2ME_FORGE,
        C2ME_SINYTRA
    }

    private final Type type;
    private final String modId;
    private final String displayName;
    private final String version;
    /**
     * For candidate matches this flag comes from the real class probe, unlike the scheduler flag
     * below.
     */
    private final boolean chunkSystemPresent;
    /**
     * True for every candidate match even when no scheduler class loads; only the ModList path
     * sets it from a real probe.
     */
    private final boolean schedulerApiPresent;

    public DetectionResult(Type type, String modId, String displayName, String version, boolean chunkSystemPresent, boolean schedulerApiPresent) {
        this.type = type;
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
        this.chunkSystemPresent = chunkSystemPresent;
        this.schedulerApiPresent = schedulerApiPresent;
    }

    public Type type() {
        return type;
    }

    public Optional<String> modId() {
        return Optional.ofNullable(modId);
    }

    public Optional<String> displayName() {
        return Optional.ofNullable(displayName);
    }

    public Optional<String> version() {
        return Optional.ofNullable(version);
    }

    public boolean chunkSystemPresent() {
        return chunkSystemPresent;
    }

    public boolean schedulerApiPresent() {
        return schedulerApiPresent;
    }

    public boolean isPresent() {
        return type != Type.UNKNOWN;
    }

    @Override
    public String toString() {
        return "DetectionResult{" +
                "type=" + type +
                ", modId='" + modId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", version='" + version + '\'' +
                ", chunkSystemPresent=" + chunkSystemPresent +
                ", schedulerApiPresent=" + schedulerApiPresent +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DetectionResult that)) {
            return false;
        }
        return chunkSystemPresent == that.chunkSystemPresent
                && schedulerApiPresent == that.schedulerApiPresent
                && type == that.type
                && Objects.equals(modId, that.modId)
                && Objects.equals(displayName, that.displayName)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, modId, displayName, version, chunkSystemPresent, schedulerApiPresent);
    }
}
