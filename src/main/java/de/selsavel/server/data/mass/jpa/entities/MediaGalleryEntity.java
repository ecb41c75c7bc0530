/*
 * An ordered media gallery of one type with a key and a name, whose items are saved and deleted
 * with it. Media go in only through addMedia, which wraps each one in a new item at the end.
 * copy() repeats that for each item on a copied media, so the duplicate keeps the same order.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.type.MediaGalleryType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * An ordered gallery of media of one kind, kept under a key by its owner. The first item (index 0)
 * is the favourite.
 */
@Entity
public class MediaGalleryEntity extends AbstractEntity {

	@Enumerated(EnumType.STRING)
	private MediaGalleryType galleryType;

	private String galleryKey;

	private String name;

	/**
	 * The item table holds gallery_id and the list position item_pos; items removed from the list
	 * are deleted.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "gallery_id")
	@OrderColumn(name = "item_pos")
	@Fetch(FetchMode.SELECT)
	private List<GalleryItemEntity> items = new ArrayList<>();

	protected MediaGalleryEntity() {
	}

	public MediaGalleryEntity(MediaGalleryType galleryType, String key, String name) {
		this.galleryType = galleryType;
		this.galleryKey = key;
		this.name = name;
	}

	/**
	 * Appends the media as the last item.
	 */
	public void addMedia(BinaryValueEntity media) {
		// The new item's index is the list size before the add, so an empty gallery gives 0, then
		// 1. Those indexes match the list order only while items are only appended.
		items.add(new GalleryItemEntity(media, items.size()));
	}

	public List<GalleryItemEntity> getItems() {
		return items;
	}

	/**
	 * Package-visible for AbstractWithGalleriesEntity.getGallery.
	 */
	String getKey() {
		return galleryKey;
	}

	/**
	 * Each media is duplicated through BinaryValueEntity.copy and the items are renumbered from 0;
	 * the whole copy is unsaved.
	 */
	MediaGalleryEntity copy() {
		MediaGalleryEntity copy = new MediaGalleryEntity(galleryType, galleryKey, name);
		items.forEach(item -> copy.addMedia(item.getValue().copy()));
		return copy;
	}
}
