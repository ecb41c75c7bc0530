/*
 * One gallery entry, built only by MediaGalleryEntity.addMedia, that links a binary value to its
 * position.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

/**
 * One media entry of a gallery at its position.
 */
@Entity
public class GalleryItemEntity extends AbstractEntity {

	/**
	 * Cascade ALL deletes the media along with the item, for example when the gallery drops the
	 * item.
	 */
	@ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private BinaryValueEntity media;

	/**
	 * Set once at construction, separate from the list's item_pos column.
	 */
	private int itemPosition;

	protected GalleryItemEntity() {
	}

	GalleryItemEntity(BinaryValueEntity media, int position) {
		this.media = media;
		this.itemPosition = position;
	}

	public BinaryValueEntity getValue() {
		return media;
	}

	public int getIndex() {
		return itemPosition;
	}
}
