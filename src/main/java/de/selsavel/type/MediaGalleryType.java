/*
 * Enumerates the media kinds a gallery may hold: images, audio and text.
 */
package de.selsavel.type;

/**
 * The kind of media a gallery holds.
 */
public enum MediaGalleryType {
	IMAGE, AUDIO, TEXT
}
