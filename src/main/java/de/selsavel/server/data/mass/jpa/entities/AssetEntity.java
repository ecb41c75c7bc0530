/*
 * An asset with a unique UUID, a URL built from that UUID, a default name and a set of type URLs.
 * Types are added and tested through EntityType objects, but only their URLs are stored, so two
 * EntityType instances with the same URL count as the same type.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.assetmanagement.EntityType;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;

import java.util.HashSet;
import java.util.Set;

/**
 * An asset (a measurement location, an import folder ...). Its URL is derived from its UUID and
 * is unique; its types are kept as type URLs.
 */
@Entity
public class AssetEntity extends AbstractWithGalleriesEntity {

	public static final String URL_PREFIX = "asset:";

	@Column(name = "asset_uuid", unique = true)
	private String uuid;

	@Column(unique = true)
	private String url;

	private String defaultName;

	@ElementCollection(fetch = FetchType.EAGER)
	private Set<String> types = new HashSet<>();

	protected AssetEntity() {
	}

	public AssetEntity(String uuid, String defaultName, CustomerManager realm) {
		super(realm);
		this.uuid = uuid;
		// For a UUID "abc" the URL is "asset:abc"; it is set only here, so it never drifts from
		// the UUID.
		this.url = URL_PREFIX + uuid;
		this.defaultName = defaultName;
	}

	/**
	 * Each type is stored as its URL in a set, so adding a type twice keeps one entry.
	 */
	public void addTypes(EntityType... entityTypes) {
		for (EntityType type : entityTypes) {
			types.add(type.getUrl());
		}
	}

	/**
	 * True when a type with the same URL was added.
	 */
	public boolean isA(EntityType type) {
		return types.contains(type.getUrl());
	}

	public String getUUID() {
		return uuid;
	}

	public String getUrl() {
		return url;
	}

	public String getDefaultName() {
		return defaultName;
	}
}
