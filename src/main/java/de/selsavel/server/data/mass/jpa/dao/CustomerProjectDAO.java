/*
 * Queries a project's recordings per asset and copies a recording onto another asset. The result
 * of a copy is the entity returned by save.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reads and copies the recordings of a project.
 */
public class CustomerProjectDAO extends AbstractRealmDAO<CustomerProject> {

	public CustomerProjectDAO(CustomerManager realm) {
		super(realm);
	}

	/**
	 * The asset's recordings in the project, oldest first.
	 */
	public Stream<RecordingMetaDataEntity> streamAssetRecordings(AssetEntity asset, CustomerProject project) {
		// Equal recording times are ordered by id.
		return query("select r from RecordingMetaDataEntity r where r.asset.id = :asset and r.project.id = :project"
			+ " order by r.recordingDateTime, r.id", RecordingMetaDataEntity.class, "asset", asset.getId(), "project",
			project.getId()).getResultList().stream();
	}

	/**
	 * Stores a copy of the recording (with copies of its galleries' media) on the asset. Attribute
	 * values are not copied.
	 */
	public Optional<RecordingMetaDataEntity> copyRecordingToAsset(RecordingMetaDataEntity recording, AssetEntity asset) {
		// The copy from copyTo goes through save, which persists it when it is new and merges it
		// otherwise; the Optional is never empty.
		return Optional.of(save(recording.copyTo(asset)));
	}

	public Optional<RecordingMetaDataEntity> getAssetRecording(AssetEntity asset, CustomerProject project,
		OffsetDateTime dateTime) {
		// Needs an exact match on the recording time; when several recordings match, the one with
		// the lowest id is returned.
		return query("select r from RecordingMetaDataEntity r where r.asset.id = :asset and r.project.id = :project"
			+ " and r.recordingDateTime = :time order by r.id", RecordingMetaDataEntity.class, "asset", asset.getId(),
			"project", project.getId(), "time", dateTime).getResultStream().findFirst();
	}
}
