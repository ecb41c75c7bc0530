/*
 * Pairs each metadata constant with the string key under which its value is stored and read back.
 */
package de.selsavel.zipimport;

/**
 * Keys of the custom metadata stored with an imported media file.
 */
public enum MediaMetaKey {
	/** The media's id in the imported file. */
	MediaId("mediaId"),
	/** When the media was created, as written in the imported file. */
	CreationDate("creationDate");

	private final String key;

	MediaMetaKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
