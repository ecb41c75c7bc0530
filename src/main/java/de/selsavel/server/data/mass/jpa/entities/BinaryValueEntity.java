/*
 * A stored binary value with its MIME type, name, description, creation time and a string map of
 * metadata. New instances get their creation time when built, and copy() makes an unsaved
 * duplicate that MediaGalleryEntity uses when it copies galleries.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Lob;
import jakarta.persistence.MapKeyColumn;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * A binary value: a data series, an image, a voice memo or a text note, with its MIME type and
 * free-form string metadata.
 */
@Entity
public class BinaryValueEntity extends AbstractEntity {

	/**
	 * Held as a large object column.
	 */
	@Lob
	private byte[] blockValues;

	private String mimeType;

	private String name;

	private String description;

	private OffsetDateTime creationDateTime;

	/**
	 * One row per key in a separate table; each value may hold up to 4000 characters.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@MapKeyColumn(name = "meta_key")
	@Column(name = "meta_value", length = 4000)
	private Map<String, String> customMetaData = new HashMap<>();

	protected BinaryValueEntity() {
	}

	public BinaryValueEntity(byte[] blockValues, String mimeType) {
		this.blockValues = blockValues;
		this.mimeType = mimeType;
		// Stamped at construction; copy() then overwrites it with the source's time.
		this.creationDateTime = OffsetDateTime.now();
	}

	/**
	 * Returns this, so the call can be chained right after the constructor.
	 */
	public BinaryValueEntity setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Replaces any value already stored under the key.
	 */
	public void putCustomMetaData(String key, String value) {
		customMetaData.put(key, value);
	}

	/**
	 * The live map, not a copy; changes to it are saved with the entity.
	 */
	public Map<String, String> getCustomMetaData() {
		return customMetaData;
	}

	public byte[] getBlockValues() {
		return blockValues;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public OffsetDateTime getCreationDateTime() {
		return creationDateTime;
	}

	/**
	 * The copy has id 0, so saving it inserts a new row. It refers to the same byte array rather
	 * than a copy of it, and it keeps the original creation time and metadata.
	 */
	BinaryValueEntity copy() {
		BinaryValueEntity copy = new BinaryValueEntity(blockValues, mimeType).setName(name);
		copy.description = description;
		copy.creationDateTime = creationDateTime;
		copy.customMetaData.putAll(customMetaData);
		return copy;
	}
}
