/*
 * Lists four sensor models. Each has a URL, a display name and the model-name spellings accepted
 * when reading device data. The sensor can be looked up by any of those spellings or by its URL.
 */
package de.selsavel.server;

import de.selsavel.server.assetmanagement.EntityType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public enum SonotecSensor implements EntityType {
	BS10("sonotec:bs10", "BS10", Arrays.asList("BS 10", "BS10", "DBS10")),
	BS20("sonotec:bs20", "BS20", Arrays.asList("BS 20", "BS20", "DBS20")),
	BS30("sonotec:bs30", "BS30", Arrays.asList("BS 30", "BS30", "DBS30")),
	BS40("sonotec:bs40", "BS40", Arrays.asList("BS 40", "BS40"));

	private final String url;
	private final String displayName;
	private final List<String> modelNames;

	private SonotecSensor(String url, String displayName,
		List<String> modelNames) {
		this.url = url;
		this.displayName = displayName;
		this.modelNames = modelNames;
	}

	/**
	 * Matches exactly against each sensor's list. "DBS20" finds BS20, but "DBS40" is not listed
	 * for BS40, so it gives an empty result.
	 */
	public static Optional<SonotecSensor> fromModelName(String modelName) {
		return Stream.of(values())
			.filter(sensor -> sensor.modelNames.contains(modelName)).findAny();
	}

	public static Optional<SonotecSensor> fromUrl(String url) {
		return Stream.of(values())
			.filter(sensor -> sensor.url.equals(url)).findAny();
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The list comes from Arrays.asList and is shared by the constant. add throws
	 * UnsupportedOperationException, while set would change the constant's list for every caller.
	 */
	public List<String> getModelNames() {
		return modelNames;
	}
}
