/*
 * Defines the metric and imperial unit systems, each with a storage URL and a translation key.
 * fromUrl returns an empty Optional for unknown URLs, and getName resolves the key through the
 * given Translator.
 */
package de.selsavel.server;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.tools.Translator;

import java.util.Optional;
import java.util.stream.Stream;

public enum MeasurementSystem implements EntityType {
    METRIC("sonotec:measurementSystem.metric", "measurementSystem.metric"), //
    IMPERIAL("sonotec:measurementSystem.imperial", "measurementSystem.imperial");

    private final String url;
    private final String name;

    private MeasurementSystem(String url, String name) {
	this.url = url;
	this.name = name;
    }

    public static Optional<MeasurementSystem> fromUrl(String url) {
	return Stream.of(values()).filter(sys -> sys.url.equals(url)).findAny();
    }

    @Override
    public String getUrl() {
	return this.url;
    }

    public String getName(Translator translator) {
	return translator.text(this.name);
    }
}
