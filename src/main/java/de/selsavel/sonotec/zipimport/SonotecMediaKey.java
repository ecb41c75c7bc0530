/*
 * Maps each gallery kind to its fixed key string, returned by getKey.
 */
package de.selsavel.sonotec.zipimport;

/**
 * Keys of the media galleries that SONAPHONE imports fill.
 */
public enum SonotecMediaKey {
	IMAGE("sonotec:images"),
	VOICEMEMO("sonotec:voicememos"),
	TEXTNOTE("sonotec:textnotes");

	private final String key;

	SonotecMediaKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
