/*
 * Reads and writes Sonotec attributes of assets through an AttributeDAO that each attribute method
 * opens with DAOs.with for the project's realm, always against the project's configuration set.
 * Setting a reference recording stores the recording on the asset and then copies audio mode,
 * filter limits, sensor model and sample time from the recording onto the asset, so the getters
 * can read them straight from the asset. Recording lists come from the Spring Data repository
 * instead.
 */
package de.selsavel.server.service;

import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SonotecSensor;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.repositories.RecordingMetaDataRepository;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SonotecRecordingService {
	private final Logger logger = LoggerFactory.getLogger(SonotecRecordingService.class);

	private final RecordingMetaDataRepository recordings;
	
	SonotecRecordingService(RecordingMetaDataRepository recordings) {
		this.recordings = recordings;
	}
	
	public List<RecordingMetaDataEntity> getRecordingsForAsset(AssetEntity asset) {
		return recordings.findAllByAsset(asset);
	}
	
	/**
	 * Read without an explicit transaction, unlike the write methods; empty when the asset has no
	 * reference in this configuration.
	 */
	public Optional<RecordingMetaDataEntity> getReferenceRecordingForAsset(AssetEntity asset, CustomerProject project) {
		return DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
			attributeDAO.getAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.REFERENCE_MEASUREMENT, RecordingMetaDataEntity.class)
		);
	}
	
	/**
	 * The reference write and each of the six copies run in their own DAO session and transaction,
	 * so a failure partway leaves the reference and any earlier copies stored. A copy writes only
	 * when the recording holds that value; an absent value leaves whatever the asset held before,
	 * for example from an older reference.
	 */
	public void setReferenceRecordingForAsset(AssetEntity asset, RecordingMetaDataEntity referenceRecording, CustomerProject project) {
		DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
			attributeDAO.inTransaction(em ->
				attributeDAO.setAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.REFERENCE_MEASUREMENT, referenceRecording)
			)
		);
		
		copyAttribute(referenceRecording, asset, project, SonotecAttributes.AUDIO_MODE, String.class);
		copyAttribute(referenceRecording, asset, project, SonotecAttributes.HETERODYNE_CENTERFREQUENCY, Double.class);
		copyAttribute(referenceRecording, asset, project, SonotecAttributes.BANDPASS_LOWER_LIMIT, Double.class);
		copyAttribute(referenceRecording, asset, project, SonotecAttributes.BANDPASS_UPPER_LIMIT, Double.class);
		copyAttribute(referenceRecording, asset, project, SonotecAttributes.SENSOR_MODEL, String.class);
		// Sample time sits on the recording's spectrogram, not on the recording, so it needs its
		// own two-step lookup.
		copySampleTime(referenceRecording, asset, project);
	}
	
	
	private void copySampleTime(RecordingMetaDataEntity source, AssetEntity target, CustomerProject project) {

		final ConfigurationSet configSet = project.getProjectConfiguration();
		DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
		attributeDAO.inTransaction(em -> {
			// If the recording has no spectrogram, or the spectrogram lacks the sample time,
			// optValue is empty and nothing is written to the asset.
			final Optional<BinaryValueEntity> optSpectrogram = attributeDAO.getAttributeValue(source, configSet, Attributes.CoreAttribute.Spectrogram, BinaryValueEntity.class);
			logger.info("asset: {}, spectrogram: {}", target, optSpectrogram);
			final Optional<Double> optValue = optSpectrogram.flatMap(spectrogram -> attributeDAO.getAttributeValue(spectrogram, configSet, SonotecAttributes.ITEM_SAMPLE_TIME, Double.class));
			logger.info("asset: {}, value: {}", target, optValue);
			optValue.ifPresent(value -> attributeDAO.setAttributeValue(target, configSet, SonotecAttributes.ITEM_SAMPLE_TIME, value));
		}));
	}
	
	/**
	 * attrClass decides the type read from the source; the unchecked cast lets that value pass
	 * unchanged to setAttributeValue, so T itself is never checked.
	 */
	private <T> void copyAttribute(RecordingMetaDataEntity source, AssetEntity target, CustomerProject project, RegisteredAttribute attribute,
			Class<?> attrClass) {

		final ConfigurationSet configSet = project.getProjectConfiguration();
		DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
		attributeDAO.inTransaction(em -> {
			final Optional<T> optValue = (Optional<T>) attributeDAO.getAttributeValue(source, configSet, attribute, attrClass);
			optValue.ifPresent(value -> attributeDAO.setAttributeValue(target, configSet, attribute, value));
		}));
	}

	/**
	 * Removes only the reference attribute; the values copied onto the asset when it was set stay
	 * in place.
	 */
	public void removeReferenceRecordingForAsset(AssetEntity asset, CustomerProject project) {
		DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
		attributeDAO.inTransaction(em -> 
			attributeDAO.removeAttributeValues(asset, project.getProjectConfiguration(), SonotecAttributes.REFERENCE_MEASUREMENT)
		));
	}
	
	/**
	 * Empty both when the attribute is missing and when SonotecAudioMode.fromUrl maps the stored
	 * string to nothing.
	 */
	public Optional<SonotecAudioMode> getAudioMode(AssetEntity asset, CustomerProject project) {
		final Optional<String> audioMode = DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
			attributeDAO.getAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.AUDIO_MODE, String.class));
		logger.info("get audio mode for {}: {}", asset, audioMode);
		return audioMode.flatMap(SonotecAudioMode::fromUrl);
	}

	/**
	 * Returns the ITEM_SAMPLE_TIME value that copySampleTime placed on the asset, so it stays
	 * empty until a reference recording whose spectrogram holds a sample time has been set.
	 */
	public Optional<Double> getSampleRate(AssetEntity asset, CustomerProject project) {
		return DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
			attributeDAO.getAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.ITEM_SAMPLE_TIME, Double.class)
		);
	}
	
	/**
	 * As in getAudioMode, a missing string or one SonotecSensor.fromUrl cannot map yields empty.
	 */
	public Optional<SonotecSensor> getSensorModel(AssetEntity asset, CustomerProject project) {
		final Optional<String> sensorModelUrl = DAOs.with(AttributeDAO.class, project.getRealm(), attributeDAO -> 
			attributeDAO.getAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.SENSOR_MODEL, String.class)
		);
		
		return sensorModelUrl.flatMap(SonotecSensor::fromUrl);
	}
	
}
