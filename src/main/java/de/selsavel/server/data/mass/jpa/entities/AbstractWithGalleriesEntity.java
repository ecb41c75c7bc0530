/*
 * Base for entities that own keyed media galleries, kept as an ordered list that is saved, loaded
 * and deleted with the owner. Callers add galleries and look them up by key, and subclasses read
 * the list directly to copy it.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * An entity that owns media galleries (images, voice memos, text notes), each under its own key.
 * The galleries are stored and removed with their owner.
 */
@Entity
public abstract class AbstractWithGalleriesEntity extends AbstractEntity {

	/**
	 * The gallery table holds the owner's id in owner_id and the list position in gallery_pos; a
	 * gallery removed from the list is deleted.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "owner_id")
	@OrderColumn(name = "gallery_pos")
	@Fetch(FetchMode.SELECT)
	private List<MediaGalleryEntity> galleries = new ArrayList<>();

	protected AbstractWithGalleriesEntity() {
	}

	protected AbstractWithGalleriesEntity(CustomerManager realm) {
		super(realm);
	}

	/**
	 * Duplicate keys are not rejected; getGallery then returns the one added first.
	 */
	public void addGalery(MediaGalleryEntity gallery) {
		galleries.add(gallery);
	}

	/**
	 * Compares keys with Objects.equals, so a null key finds a gallery that has no key; empty when
	 * nothing matches.
	 */
	public Optional<MediaGalleryEntity> getGallery(String key) {
		return galleries.stream().filter(g -> Objects.equals(g.getKey(), key)).findFirst();
	}

	/**
	 * The live list, not a copy; RecordingMetaDataEntity.copyTo walks it to copy galleries.
	 */
	List<MediaGalleryEntity> galleries() {
		return galleries;
	}
}
