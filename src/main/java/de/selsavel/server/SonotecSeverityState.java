/*
 * Lists the severity states an asset can be rated with. Each state holds a URL and a translation
 * key. A state can be found by URL, translated for display, or derived from a traffic-light colour
 * word or a constant name.
 */
package de.selsavel.server;

import de.selsavel.server.assetmanagement.EntityType;

import java.util.Optional;
import java.util.stream.Stream;

public enum SonotecSeverityState implements EntityType {
	THRESHOLDS(
			"sonotec:severityStatusThresholds",
			"severityStatus.st.thresholds"),
	NO_RATING(
			"sonotec:severityStatusNoRating",
			"severityStatus.st.norating"),
	INOPERATIVE(
			"sonotec:severityStatusInoperative",
			"severityStatus.st.inoperative"),
	OKAY(
			"sonotec:severityStatusOkay",
			"severityStatus.st.okay"),
	MONITOR(
			"sonotec:severityStatusMonitor",
			"severityStatus.st.monitor"),
	/**
	 * This is the state the colour word "RED" maps to in getSeverityState.
	 */
	DEFECTIVE_LEAKAGE(
			// RED
			"sonotec:severityStatusDefectiveLeakage",
			"severityStatus.st.defectiveLeakage"),
	DEFECTIVE_BLOCKADE(
			"sonotec:severityStatusDefectiveBlockade",
			"severityStatus.st.defectiveBlockade");
	private final String url;
	private final String name;

	private SonotecSeverityState(String url, String name) {
		this.url = url;
		this.name = name;
	}

	public static Optional<SonotecSeverityState> fromUrl(String url) {
		return Stream.of(values()).filter(app -> app.url.equals(url)).findAny();
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * The stored key is passed to the translator for the UI text.
	 */
	public String getName(UiTranslator translator) {
		return translator.text(name);
	}

	/**
	 * Colour words are checked first: RED gives DEFECTIVE_LEAKAGE, YELLOW gives MONITOR, GREEN
	 * gives OKAY and NEUTRAL gives NO_RATING. Any other string must be an exact constant name,
	 * such as "INOPERATIVE", or valueOf throws IllegalArgumentException. A null state throws
	 * NullPointerException at the switch.
	 */
	public static SonotecSeverityState getSeverityState(String state) {

		switch (state) {
		case "RED":
			return SonotecSeverityState.DEFECTIVE_LEAKAGE;

		case "YELLOW":
			return SonotecSeverityState.MONITOR;

		case "GREEN":
			return SonotecSeverityState.OKAY;

		case "NEUTRAL":
			return SonotecSeverityState.NO_RATING;

		default:
			return SonotecSeverityState.valueOf(state);
		}
	}
}
