/*
 * Lists the two audio modes. Each mode carries a URL, a translation key and a key used in XML
 * imports. Lookups by URL or by XML key compare exactly and return empty when nothing matches.
 */
package de.selsavel.server;

import de.selsavel.server.assetmanagement.EntityType;

import java.util.Optional;
import java.util.stream.Stream;

public enum SonotecAudioMode implements EntityType {
	HETERODYNE(
			"sonotec:AudioModeHeterodyne",
			"audiomode.heterodyne",
			"Heterodyne"),
	PHASE_VOCODER(
			"sonotec:AudioModePhaseVocoder",
			"audiomode.phasevocoder",
			"PhaseVocoder");

	private final String url;
	private final String key;
	private final String xmlKey;

	private SonotecAudioMode(String url, String key, String xmlKey) {
		this.url = url;
		this.key = key;
		this.xmlKey = xmlKey;
	}

	public static Optional<SonotecAudioMode> fromUrl(String url) {
		return Stream.of(values()).filter(mode -> mode.url.equals(url)).findAny();
	}

	public static Optional<SonotecAudioMode> fromXmlKey(final String importKey) {
		return Stream.of(values()).filter(mode -> mode.xmlKey.equals(importKey)).findAny();
	}

	/**
	 * An empty key is returned as is, without calling the translator.
	 */
	public String getName(UiTranslator translator) {
		return key.isEmpty() ? key : translator.text(key);
	}

	public String getXmlKey() {
		return xmlKey;
	}

	public String getUrl() {
		return url;
	}
}
