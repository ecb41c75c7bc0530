/*
 * Lists the trap type categories known to the trap type REST service. Each one pairs the string
 * exchanged with that service with a translation key for its display name.
 */
package de.selsavel.server.rest;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.tools.Translator;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * enum with categories of the trap types
 *
 *
 */
public enum TrapTypeCategory implements EntityType {
    UNKNOWN("UNKNOWN", "tkap.trapTypeCategory.unknown"),
    BALL_FLOAT("BALL_FLOAT", "tkap.trapTypeCategory.ballFloat"),
    INVERTED_BUCKET("INVERTED_BUCKET", "tkap.trapTypeCategory.invertedBucket"),
    THERMOSTATIC_BIMETALLIC("THERMOSTATIC_BIMETALLIC", "tkap.trapTypeCategory.thermostaticBimetallic"),
    THERMOSTATIC_CAPSULE("THERMOSTATIC_CAPSULE", "tkap.trapTypeCategory.thermostaticCapsule"),
    THERMODYNAMIC("THERMODYNAMIC", "tkap.trapTypeCategory.thermodynamic");

    /**
     * TrapTypeService sends this as the type property, and fromUrl matches against it.
     */
    private final String url;
    private final String key;

    private TrapTypeCategory(String url, String key) {
        this.url = url;
        this.key = key;
    }

    /**
     * The match is exact and case-sensitive: "BALL_FLOAT" gives BALL_FLOAT, while "ball_float" or
     * null gives empty.
     */
    public static Optional<TrapTypeCategory> fromUrl(String url) {
        return Stream.of(TrapTypeCategory.values()).filter(app -> app.url.equals(url)).findAny();
    }

    public String getUrl() {
        return url;
    }
    
    @Override
    public String getName(Translator translator) {
    	return translator.text(key);
    }
}
