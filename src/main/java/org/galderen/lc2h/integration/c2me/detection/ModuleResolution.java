/*
 * Immutable pairing of a detection type with the name of the bridge class to use, plus an optional
 * display name. The constructor throws NullPointerException for a null type or bridge class name,
 * while a null display name is allowed and returned as an empty Optional. There is no equals or
 * hashCode, so instances compare by identity.
 */
package org.galderen.lc2h.integration.c2me.detection;

import java.util.Objects;
import java.util.Optional;

public final class ModuleResolution {

    private final DetectionResult.Type type;
    private final String bridgeClass;
    private final String displayNameOverride;

    public ModuleResolution(DetectionResult.Type type, String bridgeClass, String displayNameOverride) {
        this.type = Objects.requireNonNull(type, "type");
        this.bridgeClass = Objects.requireNonNull(bridgeClass, "bridgeClass");
        this.displayNameOverride = displayNameOverride;
    }

    public DetectionResult.Type type() {
        return type;
    }

    public String bridgeClass() {
        return bridgeClass;
    }

    public Optional<String> displayNameOverride() {
        return Optional.ofNullable(displayNameOverride);
    }

    @Override
    public String toString() {
        return "ModuleResolution{" +
                "type=" + type +
                ", bridgeClass='" + bridgeClass + '\'' +
                ", displayNameOverride='" + displayNameOverride + '\'' +
                '}';
    }
}
