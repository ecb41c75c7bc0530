/*
 * A recording taken at an asset, with a date, name, description, project link and galleries from
 * its base class. The project is set afterwards, usually through CustomerProject.addRecordingMeta.
 * copyTo builds an unsaved duplicate on another asset.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;

/**
 * One recording (measurement) taken at an asset, with its galleries. Its values (KPIs, series,
 * settings) are attribute values attached to it.
 */
@Entity
public class RecordingMetaDataEntity extends AbstractWithGalleriesEntity {

	/**
	 * Kept as an offset time; the getter converts it.
	 */
	private OffsetDateTime recordingDateTime;

	private String name;

	private String description;

	@ManyToOne(fetch = FetchType.EAGER)
	private AssetEntity asset;

	@ManyToOne(fetch = FetchType.EAGER)
	private CustomerProject project;

	protected RecordingMetaDataEntity() {
	}

	public RecordingMetaDataEntity(OffsetDateTime recordingDateTime, AssetEntity asset) {
		// The asset must not be null, since it supplies the realm.
		super(asset.getRealm());
		this.recordingDateTime = recordingDateTime;
		this.asset = asset;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public ZonedDateTime getRecordingDateTime() {
		// The result's zone is the stored fixed offset; a null time stays null.
		return recordingDateTime == null ? null : recordingDateTime.toZonedDateTime();
	}

	public AssetEntity getAsset() {
		return asset;
	}

	public CustomerProject getProject() {
		return project;
	}

	public void setProject(CustomerProject project) {
		this.project = project;
	}

	/**
	 * A new, unsaved recording on the given asset with this recording's date, name, description,
	 * project and copies of its galleries' media. Attribute values are not copied.
	 */
	public RecordingMetaDataEntity copyTo(AssetEntity toAsset) {
		// The copy takes its realm from toAsset. It shares the same project instance, and each
		// gallery is deep-copied through MediaGalleryEntity.copy with its key kept.
		RecordingMetaDataEntity copy = new RecordingMetaDataEntity(recordingDateTime, toAsset);
		copy.name = name;
		copy.description = description;
		copy.project = project;
		galleries().forEach(gallery -> copy.addGalery(gallery.copy()));
		return copy;
	}
}
