package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data access to recordings.
 */
public interface RecordingMetaDataRepository extends JpaRepository<RecordingMetaDataEntity, Long> {

	/** The asset's recordings in all projects. */
	List<RecordingMetaDataEntity> findAllByAsset(AssetEntity asset);
}
