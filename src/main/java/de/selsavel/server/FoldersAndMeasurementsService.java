/*
 * Creates, reads, links and deletes folders, recordings, gallery media and their attribute values
 * for one customer project. Every DAO call is scoped to the current project's realm, and every
 * attribute is read or written against that project's configuration set. Folders are asset
 * entities tagged FOLDER and linked to the configuration by an ATTACHED item, the shape getFolders
 * queries for. Most setters go through attachAttribute, one transaction per call, and the getters
 * read the values back through the same attribute DAO. assignRecordingToAsset copies a recording
 * and a fixed list of its attributes to an asset, and marks the asset's first recording as its
 * reference.
 */
package de.selsavel.server;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.MediaGalleryEntityDao;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.service.SonotecRecordingService;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.SonotecKPIs;
import de.selsavel.sonotec.zipimport.importer.SonotecZipFormat;
import de.selsavel.type.PropertyValue;
import de.selsavel.utils.BandPassUtils;
import de.selsavel.zipimport.MediaMetaKey;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import tools.DateTools;

public class FoldersAndMeasurementsService {

    /**
     * Not final: updateProject replaces it, and every later call reads realm and configuration
     * from whichever project is current, so methods that use the project throw
     * NullPointerException while it is null.
     */
    private CustomerProject project;
    /**
     * ISO_DATE_TIME renders an OffsetDateTime such as 2021-03-04T05:06:07+01:00; this is the
     * string createFolder stores and getCreationDateOfFolder later hands to DateTools.
     */
    private static final DateTimeFormatter dtf = DateTimeFormatter.ISO_DATE_TIME;

    public FoldersAndMeasurementsService(CustomerProject project) {
	this.project = project;
    }

    public void updateProject(CustomerProject project) {
	this.project = project;
    }

    public AssetEntity createFolder(String name, OffsetDateTime creationDate) {
	// The identifier is a random UUID, so two calls with the same name create two distinct
	// folders.
	AssetEntity asset = new AssetEntity(UUID.randomUUID().toString(), name, this.project.getRealm());
	asset.addTypes(EntityType.FixedEntityType.FOLDER);

	DAOs.with(AttributeDAO.class, this.project.getRealm(), rep -> rep.inTransaction(em -> {
	    // The asset is persisted first so that the attribute value and the configuration item,
	    // written in the same transaction, can refer to it.
	    em.persist(asset);
	    rep.setAttributeValue(asset, this.project.getProjectConfiguration(), SonotecAttributes.FOLDER_CREATIONDATE,
		    dtf.format(creationDate));
	    // This ATTACHED item with a null object matches the query that getFolders runs, so it is
	    // what makes the new folder listable.
	    em.merge(new AssetToAssetConfigurationItem(asset, PropertyValue.ATTACHED,
		    this.project.getProjectConfiguration(), null));
	}));

	return asset;
    }

    public void setZipNameForFolder(AssetEntity folder, String zipName) {
	Objects.requireNonNull(folder);
	Objects.requireNonNull(zipName);

	// The value can be read back with getZipNameOfFolder; both arguments must be non-null.
	attachAttribute(folder, SonotecAttributes.ORIGINAL_FOLDER_NAME, zipName);
    }

    public RecordingMetaDataEntity addRecordingToFolder(String name, AssetEntity folder,
	    OffsetDateTime creationDateTime) {
	Objects.requireNonNull(this.project);
	// The recording is tied to the folder and the current project before it is saved, and the same
	// instance that was saved is returned.
	RecordingMetaDataEntity recording = new RecordingMetaDataEntity(creationDateTime, folder);
	recording.setProject(this.project);
	recording.setName(name);

	DAOs.with(AttributeDAO.class, this.project.getRealm(), rep -> rep.save(recording));

	return recording;
    }

    public void setApplicationForRecording(RecordingMetaDataEntity recording, MeasurementApplication application) {
	Objects.requireNonNull(recording);

	// A null application throws NullPointerException on getUrl. The stored value is the URL, which
	// getApplicationOfMeasurement turns back into a constant.
	attachAttribute(recording, SonotecAttributes.MEASUREMENT_APPLICATION, application.getUrl());
    }

    public void setUserForRecording(RecordingMetaDataEntity recording, String user) {
	Objects.requireNonNull(recording);

	attachAttribute(recording, SonotecAttributes.MEASUREMENT_USERNAME, user);
    }

    public void setAudioModeForRecording(RecordingMetaDataEntity recording, SonotecAudioMode audioMode) {
	Objects.requireNonNull(recording);

	// The audio mode's URL is stored, not the constant itself; a null audioMode throws on getUrl.
	attachAttribute(recording, SonotecAttributes.AUDIO_MODE, audioMode.getUrl());
    }

    public void setBandpassLimitsForRecording(RecordingMetaDataEntity recording, SonotecAudioMode audioMode,
	    SonotecZipFormat zipFormat, List<String> bandpassLimits) {
	Objects.requireNonNull(recording);

	// Only the PHASE_VOCODER audio mode combined with the LEVELMETER zip format uses
	// saveBandPassLimitsFromKhz; any other pair, such as PHASE_VOCODER with another format, uses
	// saveBandPassLimits. A null audioMode throws here, while zipFormat is dereferenced only when
	// the mode matches.
	if (audioMode.equals(SonotecAudioMode.PHASE_VOCODER) && zipFormat.equals(SonotecZipFormat.LEVELMETER)) {
	    BandPassUtils.saveBandPassLimitsFromKhz(recording, this.project, audioMode, bandpassLimits);
	} else {
	    BandPassUtils.saveBandPassLimits(recording, this.project, audioMode, bandpassLimits);
	}
    }

    public void setSensorModelAndSerialNumberForRecording(RecordingMetaDataEntity recording, String sensorModel,
	    String serialNumber) {
	Objects.requireNonNull(recording);

	// An unrecognised model name maps to an empty string, so SENSOR_MODEL is still written rather
	// than skipped.
	String sensorUrl = SonotecSensor.fromModelName(sensorModel).map(SonotecSensor::getUrl).orElse("");

	attachAttribute(recording, SonotecAttributes.SENSOR_MODEL, sensorUrl);
	attachAttribute(recording, SonotecAttributes.SENSOR_SERIAL_NUMBER, serialNumber);
    }

    public void setColorMapForRecording(RecordingMetaDataEntity recording, String colorMap) {
	Objects.requireNonNull(recording);

	attachAttribute(recording, SonotecAttributes.COLORMAP_JSON, colorMap);
    }

    public void setGainConfigurationForRecording(RecordingMetaDataEntity recording, String mode, int amount,
	    boolean overload) {
	Objects.requireNonNull(recording);

	// The three gain values are written by separate attachAttribute calls, each in its own
	// transaction. The int and the boolean are passed as boxed values, not strings.
	attachAttribute(recording, SonotecAttributes.GAIN_MODE, mode);
	attachAttribute(recording, SonotecAttributes.GAIN_AMOUNT, amount);
	attachAttribute(recording, SonotecAttributes.GAIN_OVERLOAD, overload);
    }

    public Stream<AssetEntity> getFolders() {
	Objects.requireNonNull(this.project);

	// Asks for ATTACHED items of the project configuration whose object is required to be null,
	// which is the pattern createFolder writes.
	Stream<AssetToAssetConfigurationItem> assetToAssetItems = DAOs.with(ConfigurationDAO.class,
		this.project.getRealm(),
		rep -> rep.getAssetToAssetItems(this.project.getProjectConfiguration(),
			ConfigurationDAO.AssetQueryWrapper.any(), PropertyValue.ATTACHED, //
			ConfigurationDAO.AssetQueryWrapper.require(null)));

	// Other assets attached the same way are dropped by the FOLDER type check.
	return assetToAssetItems//
		.map(AssetToAssetConfigurationItem::getSubjectAsset)//
		.filter(a -> a.isA(EntityType.FixedEntityType.FOLDER));
    }

    public Stream<RecordingMetaDataEntity> getRecordingsForFolder(AssetEntity folder) {
	Objects.requireNonNull(folder);
	Objects.requireNonNull(this.project);
	// This is the same query that assignRecordingToAsset uses to detect duplicates.
	return DAOs.with(CustomerProjectDAO.class, this.project.getRealm(),
		rep -> rep.streamAssetRecordings(folder, this.project));
    }

    public void attachGalleryToEntity(AbstractWithGalleriesEntity entity, MediaGalleryEntity gallery) {
	Objects.requireNonNull(entity);
	Objects.requireNonNull(gallery);

	DAOs.with(MediaGalleryEntityDao.class, this.project.getRealm(),

		rep -> rep.inTransaction(em -> {
		    // attach gallery entity to abstractwithgallery entity
		    entity.addGalery(gallery);
		    // The entity is changed before the merge, so the merge carries the new gallery link.
		    em.merge(entity);
		}));
    }

    public void addImageToGallery(MediaGalleryEntity imageGallery, byte[] content, String imageFileName,
	    String imageId, String imageCreationDate) {
	Objects.requireNonNull(imageGallery);

	// create binary image
	BinaryValueEntity imageEntity = new BinaryValueEntity(content, "image/jpeg");

	// The MIME type is fixed to image/jpeg regardless of the bytes supplied.
	addMediaToGallery(imageGallery, imageEntity, imageFileName, imageId, imageCreationDate);
    }

    public void addVoiceMemoToGallery(MediaGalleryEntity voiceMemoGallery, byte[] content, String voiceMemoFileName,
	    String voiceMemoId, String voiceMemoCreationDate) {
	Objects.requireNonNull(voiceMemoGallery);

	// create binary voiceMemo
	BinaryValueEntity voiceMemoEntity = new BinaryValueEntity(content, "audio/mpeg");

	// The MIME type is fixed to audio/mpeg regardless of the bytes supplied.
	addMediaToGallery(voiceMemoGallery, voiceMemoEntity, voiceMemoFileName, voiceMemoId, voiceMemoCreationDate);
    }

    public void addTextnoteToGallery(MediaGalleryEntity textnoteGallery, String content, String textnoteName,
	    String textnoteId, String textnoteCreationDate) {
	Objects.requireNonNull(textnoteGallery);

	// create binary text note
	BinaryValueEntity textnoteEntity = new BinaryValueEntity(content.getBytes(), "text/plain");

	addMediaToGallery(textnoteGallery, textnoteEntity, textnoteName, textnoteId, textnoteCreationDate);
    }

    private void addMediaToGallery(MediaGalleryEntity gallery, BinaryValueEntity valueEntity, String mediaName,
	    String mediaId, String mediaCreationDate) {
	// Shared by the three add methods. The creation date is stored as the given string, unparsed,
	// next to the media id in the custom metadata.
	valueEntity.setName(mediaName);
	valueEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), mediaId);
	valueEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(), mediaCreationDate);

	// save and attach binary to gallery
	DAOs.with(MediaGalleryEntityDao.class, this.project.getRealm(),

		rep -> rep.inTransaction(em -> {
		    // The media is added to the gallery and the gallery is merged in one transaction, so
		    // the new binary is saved together with the link.
		    gallery.addMedia(valueEntity);
		    em.merge(gallery);
		}));
    }

    public <V> void attachAttribute(AbstractEntity entity, RegisteredAttribute attribute, V value) {
	// Backs most setters: each call opens its own transaction and writes the value for the entity
	// under the current project's configuration.
	DAOs.with(AttributeDAO.class, this.project.getRealm(), rep -> rep.inTransaction(em -> //
	rep.setAttributeValue(entity, this.project.getProjectConfiguration(), attribute, value)));
    }

    public Optional<Double> getDurationOfMeasurement(RecordingMetaDataEntity recording) {
	Objects.requireNonNull(recording);

	// Duration is not read from the recording itself. The recording's Spectrogram binary is looked
	// up first, and DURATION is then read from that binary entity.
	Optional<BinaryValueEntity> optSpectrogram = DAOs.with(AttributeDAO.class, this.project.getRealm(),
		rep -> rep.getAttributeValue(recording, this.project.getProjectConfiguration(),
			Attributes.CoreAttribute.Spectrogram, BinaryValueEntity.class));

	// If either lookup finds nothing, flatMap yields an empty result.
	return optSpectrogram.flatMap(spec -> DAOs.with(AttributeDAO.class, this.project.getRealm(),
		rep -> rep.getAttributeValue(spec, this.project.getProjectConfiguration(), SonotecAttributes.DURATION,
			Double.class)));
    }

    public Optional<String> getCreatorOfMeasurement(RecordingMetaDataEntity recording) {
	Objects.requireNonNull(recording);

	return DAOs.with(AttributeDAO.class, this.project.getRealm(),
		rep -> rep.getAttributeValue(recording, this.project.getProjectConfiguration(),
			SonotecAttributes.MEASUREMENT_USERNAME, String.class));
    }

    public Optional<MeasurementApplication> getApplicationOfMeasurement(RecordingMetaDataEntity recording) {
	Objects.requireNonNull(recording);

	Optional<String> optApplicationUrl = DAOs.with(AttributeDAO.class, this.project.getRealm(),
		rep -> rep.getAttributeValue(recording, this.project.getProjectConfiguration(),
			SonotecAttributes.MEASUREMENT_APPLICATION, String.class));

	// fromUrl returns null for an unknown URL, and ofNullable turns that into an empty result
	// instead of a failure.
	return optApplicationUrl.flatMap(url -> Optional.ofNullable(MeasurementApplication.fromUrl(url)));
    }

    public Optional<ZonedDateTime> getCreationDateOfFolder(AssetEntity folder) {
	Objects.requireNonNull(folder);

	Optional<String> optDateTime = DAOs.with(AttributeDAO.class, this.project.getRealm(),
		rep -> rep.getAttributeValue(folder, this.project.getProjectConfiguration(),
			SonotecAttributes.FOLDER_CREATIONDATE, String.class));

	// The string is the ISO form written by createFolder; parsing is left to DateTools.
	return optDateTime.map(datetime -> DateTools.stringToDateTime(datetime));
    }

    public Optional<String> getZipNameOfFolder(AssetEntity folder) {
	Objects.requireNonNull(folder);

	return DAOs.with(AttributeDAO.class, this.project.getRealm(),
		rep -> rep.getAttributeValue(folder, this.project.getProjectConfiguration(),
			SonotecAttributes.ORIGINAL_FOLDER_NAME, String.class));
    }

    public void deleteAllFoldersAndMeasurements() {
	// Each folder goes through deleteFolder's full sequence, recordings included.
	getFolders().forEach(this::deleteFolder);
    }

    public void deleteFolder(AssetEntity folder) {
	// Order matters. Recordings go first, while the folder still exists to find them by, then its
	// attribute values, then its configuration items, and only then the asset. Each step is a
	// separate transaction.
	getRecordingsForFolder(folder).forEach(this::deleteMeasurement);

	DAOs.with(AttributeDAO.class, this.project.getRealm(),
		rep -> rep.inTransaction(em -> rep.removeAttributeValues(folder, this.project.getProjectConfiguration())));

	DAOs.with(ConfigurationDAO.class, this.project.getRealm(),
		rep -> rep.inTransaction(em -> rep.removeItems(folder, this.project.getProjectConfiguration())));

	// em.remove needs a managed instance, so the possibly detached folder is merged first and the
	// merged copy is removed.
	DAOs.with(AttributeDAO.class, this.project.getRealm(), rep -> rep.inTransaction(em -> em.remove(em.merge(folder))));
    }

    public void deleteMeasurement(RecordingMetaDataEntity recordingEntity) {
	// The whole removal is left to removeMeasurementTransactional; consumeWith is used because
	// nothing is returned.
	DAOs.consumeWith(RawDataDAO.class, this.project.getRealm(),
		rep -> rep.removeMeasurementTransactional(recordingEntity));
    }

    private void copyAttribute(AbstractEntity from, AbstractEntity to, RegisteredAttribute attribute,
	    Class<?> attrClass) {
	// The value is read from the source as attrClass under the project configuration and written
	// to the target with attachAttribute. If the source has no value, the target is left
	// untouched.
	ConfigurationSet configSet = this.project.getProjectConfiguration();
	Optional<?> originalValue = DAOs.with(AttributeDAO.class, this.project.getRealm(),
		dao -> dao.getAttributeValue(from, configSet, attribute, attrClass));
	originalValue.ifPresent(value -> {
	    attachAttribute(to, attribute, value);
	});
    }

    /**
     * @return true if measurement has been assigned successfully to asset, false if
     *         measurement is already present
     */
    public boolean assignRecordingToAsset(RecordingMetaDataEntity recording, AssetEntity asset) {

	// A duplicate is an existing recording of the asset with an equal recording date-time and an
	// equal name; the same name with a timestamp one second apart is not a duplicate. The incoming
	// recording's date-time and name must be non-null, since equals is called on them.
	Optional<RecordingMetaDataEntity> newRecordingOpt = DAOs.with(CustomerProjectDAO.class, this.project.getRealm(),
		dao -> {

		    // TODO check for duplicate measurements differently? Unique IDs?
		    boolean duplicate = dao.streamAssetRecordings(asset, this.project).anyMatch(
			    presentRecording -> recording.getRecordingDateTime()
				    .equals(presentRecording.getRecordingDateTime())
				    && recording.getName().equals(presentRecording.getName()));

		    if (duplicate) {
			return Optional.empty();
		    }
		    /* no duplicate, save the new measurement */
		    return dao.copyRecordingToAsset(recording, asset);
		});

	// False is also returned when copyRecordingToAsset yields nothing, so false does not only mean
	// a duplicate.
	if (newRecordingOpt.isPresent()) {
	    // copy all additional attributes
	    RecordingMetaDataEntity newRec = newRecordingOpt.get();

	    // copy kpis
	    SonotecKPIs.getKpiTable().values().stream().flatMap(Collection::stream).forEach(kpiConfig -> DAOs.with(
		    AttributeDAO.class, project.getRealm(), dao -> dao.toRegisteredAttribute(kpiConfig.getKpi()))//
		    .ifPresent(attribute -> this.copyAttribute(recording, newRec, attribute, Double.class)));

	    // copy soundlevel links
	    copyAttribute(recording, newRec, SonotecAttributes.SOUNDLEVEL_L_T, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.SOUNDLEVEL_LF_T, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.SOUNDLEVEL_LPK_T, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.SOUNDLEVEL_LEQ_T, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.SOUNDLEVEL_LMIN_T, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.SOUNDLEVEL_LMAX_T, BinaryValueEntity.class);
	    // audio
	    copyAttribute(recording, newRec, SonotecAttributes.AUDIOLEVEL_LAUDIO_T, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.AUDIOLEVEL_LAUDIOMIN, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.AUDIOLEVEL_LAUDIOMAX, BinaryValueEntity.class);
	    // temperature
	    copyAttribute(recording, newRec, SonotecAttributes.TEMPERATURE, BinaryValueEntity.class);
	    // tkap
	    copyAttribute(recording, newRec, SonotecAttributes.TKAP_E1, Double.class);
	    // TKAP scalar values, when present, are written both to the new recording and to the asset
	    // itself, so each assignment overwrites the asset's values.
	    copyAttribute(recording, asset, SonotecAttributes.TKAP_E1, Double.class);
	    copyAttribute(recording, newRec, SonotecAttributes.TKAP_E2, Double.class);
	    copyAttribute(recording, asset, SonotecAttributes.TKAP_E2, Double.class);
	    copyAttribute(recording, newRec, SonotecAttributes.TKAP_P1, Double.class);
	    copyAttribute(recording, asset, SonotecAttributes.TKAP_P1, Double.class);
	    copyAttribute(recording, newRec, SonotecAttributes.TKAP_P2, Double.class);
	    copyAttribute(recording, asset, SonotecAttributes.TKAP_P2, Double.class);
	    copyAttribute(recording, newRec, SonotecAttributes.TKAP_T1, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, SonotecAttributes.TKAP_T2, BinaryValueEntity.class);
	    // crest factor
	    copyAttribute(recording, newRec, SonotecAttributes.CREST_FACTOR, BinaryValueEntity.class);
	    copyAttribute(recording, newRec, Attributes.CoreAttribute.WaveSignal, BinaryValueEntity.class);
	    // spec
	    copyAttribute(recording, newRec, Attributes.CoreAttribute.Spectrogram, BinaryValueEntity.class);
	    // color map
	    copyAttribute(recording, newRec, SonotecAttributes.COLORMAP_JSON, String.class);
	    // audio mode
	    copyAttribute(recording, newRec, SonotecAttributes.AUDIO_MODE, String.class);
	    // bandpass frequencies
	    copyAttribute(recording, newRec, SonotecAttributes.HETERODYNE_CENTERFREQUENCY, Double.class);
	    copyAttribute(recording, newRec, SonotecAttributes.BANDPASS_LOWER_LIMIT, Double.class);
	    copyAttribute(recording, newRec, SonotecAttributes.BANDPASS_UPPER_LIMIT, Double.class);
	    // creator of measurement and used sensor
	    copyAttribute(recording, newRec, SonotecAttributes.MEASUREMENT_USERNAME, String.class);
	    copyAttribute(recording, newRec, SonotecAttributes.SENSOR_MODEL, String.class);

	    // The new recording is merged after all attribute copies, each of which already ran in its
	    // own transaction.
	    DAOs.with(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> em.merge(newRec)));

	    // The service is looked up from the Spring context on each successful assignment.
	    SonotecRecordingService recordingService = SpringContext.getBean(SonotecRecordingService.class);

	    // if only one measurement exists for the asset, set new measurement as reference
	    int numRecordings = recordingService.getRecordingsForAsset(asset).size();
	    // The count is taken after the copy. For an asset's first recording it is 1, so that
	    // recording becomes the reference; with one earlier recording it is 2 and the reference
	    // stays as it was.
	    if (numRecordings == 1) {
		recordingService.setReferenceRecordingForAsset(asset, newRec, this.project);
	    }

	    return true;
	}
	return false;
    }

    public boolean assignMultipleRecordingsToAsset(List<RecordingMetaDataEntity> recordings, AssetEntity asset) {
	boolean result = true;
	for (RecordingMetaDataEntity recording : recordings) {
	    // The call comes before &&, so every recording is attempted even after a false. With
	    // results true, false, true the method returns false after trying all three, and an empty
	    // list returns true.
	    result = assignRecordingToAsset(recording, asset) && result;
	}
	return result;
    }

}
