/*
 * One edge of the asset tree in a configuration set: the subject asset has the given property
 * towards the object asset. The realm comes from the configuration set, and the object may be
 * null.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.type.PropertyValue;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

/**
 * A link of the asset tree in a configuration set: the subject asset has the property (e.g.
 * ATTACHED) to the object asset. A null object is the project root.
 */
@Entity
public class AssetToAssetConfigurationItem extends AbstractEntity {

	@ManyToOne(fetch = FetchType.EAGER)
	private AssetEntity subjectAsset;

	/**
	 * Stored as the enum constant's name, so renaming a constant leaves old rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private PropertyValue property;

	@ManyToOne(fetch = FetchType.EAGER)
	private ConfigurationSet configSet;

	@ManyToOne(fetch = FetchType.EAGER)
	private AssetEntity objectAsset;

	protected AssetToAssetConfigurationItem() {
	}

	public AssetToAssetConfigurationItem(AssetEntity subject, PropertyValue property, ConfigurationSet configSet,
		AssetEntity object) {
		// The realm comes from the configuration set, so configSet must not be null; subject and
		// object are stored as passed.
		super(configSet.getRealm());
		this.subjectAsset = subject;
		this.property = property;
		this.configSet = configSet;
		this.objectAsset = object;
	}

	public AssetEntity getSubjectAsset() {
		return subjectAsset;
	}

	public AssetEntity getObjectAsset() {
		return objectAsset;
	}
}
