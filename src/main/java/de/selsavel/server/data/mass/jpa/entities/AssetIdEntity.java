/*
 * An asset code in a configuration set: it ties an asset to a category and value, and takes its
 * realm from that asset.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

/**
 * An asset code in a configuration set: a category (e.g. the confirmation method URL) and a value.
 */
@Entity
public class AssetIdEntity extends AbstractEntity {

	@ManyToOne(fetch = FetchType.EAGER)
	private ConfigurationSet configSet;

	@ManyToOne(fetch = FetchType.EAGER)
	private AssetEntity asset;

	private String idCategory;

	private String idValue;

	protected AssetIdEntity() {
	}

	public AssetIdEntity(ConfigurationSet configSet, AssetEntity asset, String idCategory, String idValue) {
		// The realm comes from the asset, so the asset must not be null.
		super(asset.getRealm());
		this.configSet = configSet;
		this.asset = asset;
		this.idCategory = idCategory;
		this.idValue = idValue;
	}

	public String getIdCategory() {
		return idCategory;
	}

	/**
	 * Only the category can be changed; the value is fixed once the entity is built.
	 */
	public void setIdCategory(String idCategory) {
		this.idCategory = idCategory;
	}

	public String getIdValue() {
		return idValue;
	}
}
