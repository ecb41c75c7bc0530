package de.selsavel.utils;

import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class is responsible for comparing the attributes of a data set which is imported/exported,
 * and the reference measurement which exists for the current asset (if present).
 * Attributes are compared to detect any inconsistencies.
 */
public class MeasurementComparatorUtils {

    private MeasurementComparatorUtils() {
    }

    /**
     * Checks if a measurement that should be imported is consistent with the reference measurement for an asset.
     *
     * @param project   the customer project used
     * @param currAsset the current asset
     * @param subject   the recording to be imported
     * @return returns if the two recordings are consistent with each other
     */
    public static boolean isMeasurementConsistent(CustomerProject project, AssetEntity currAsset, RecordingMetaDataEntity subject) {
        return getMeasurementInconsistencies(project, currAsset, subject).isEmpty();
    }

    /**
     * Gets inconsistencies between two measurements when comparing them.
     *
     * @param project   the customer project used
     * @param currAsset the current asset
     * @param subject   the recording to be imported
     * @return a set containing the registered attributes that are inconsistent
     */
    public static Set<RegisteredAttribute> getMeasurementInconsistencies(CustomerProject project, AssetEntity currAsset, RecordingMetaDataEntity subject) {
        // An asset without a reference measurement yields an empty set, so the subject counts as
        // consistent.
        Optional<RecordingMetaDataEntity> reference = DAOs.with(AttributeDAO.class, project.getRealm(),
                dao -> dao.getAttributeValue(currAsset, project.getProjectConfiguration(),
                        SonotecAttributes.REFERENCE_MEASUREMENT, RecordingMetaDataEntity.class));

        return reference.map(recordingMetaDataEntity -> getMeasurementInconsistencies(project, subject, recordingMetaDataEntity))
                        .orElse(Collections.emptySet());
    }

    /**
     * At the call site rec1 is the subject and rec2 the reference.
     */
    private static Set<RegisteredAttribute> getMeasurementInconsistencies(CustomerProject project,
                                                                         RecordingMetaDataEntity rec1,
                                                                         RecordingMetaDataEntity rec2) {
        HashSet<RegisteredAttribute> result = new HashSet<>();
        // Audio mode is compared in every case. Equal attributes come back as null and are removed
        // at the end.
        result.add(getAttributeIfUnequal(project, rec1, rec2, SonotecAttributes.AUDIO_MODE, String.class));

        // Compare additional attributes depending on the audio mode
        Optional<String> subjectAudioModeUrl = DAOs.with(AttributeDAO.class, project.getRealm(),
                dao -> dao.getAttributeValue(rec1, project.getProjectConfiguration(),
                        SonotecAttributes.AUDIO_MODE, String.class));

        if (subjectAudioModeUrl.isPresent()) {
            String audioModeUrl = subjectAudioModeUrl.get();
            // Heterodyne compares the center frequency; phase vocoder compares both band pass
            // limits.
            if (audioModeUrl.equals(SonotecAudioMode.HETERODYNE.getUrl())) {
                result.add(getAttributeIfUnequal(project, rec1, rec2,
                                                 SonotecAttributes.HETERODYNE_CENTERFREQUENCY, Double.class));
            } else if (audioModeUrl.equals(SonotecAudioMode.PHASE_VOCODER.getUrl())) {
                result.add(getAttributeIfUnequal(project, rec1, rec2,
                                                 SonotecAttributes.BANDPASS_UPPER_LIMIT, Double.class));
                result.add(getAttributeIfUnequal(project, rec1, rec2,
                                                 SonotecAttributes.BANDPASS_LOWER_LIMIT, Double.class));
            }
        }

        // Sample rate and sensor model are compared for every audio mode.
        result.add(getAttributeIfUnequal(project, rec1, rec2, SonotecAttributes.CHANNEL_SAMPLERATE, Long.class));
        result.add(getAttributeIfUnequal(project, rec1, rec2, SonotecAttributes.SENSOR_MODEL, String.class));

        // Drops the null that marks an equal attribute; a HashSet holds at most one such null.
        return result.stream()
                     .filter(Objects::nonNull)
                     .collect(Collectors.toSet());
    }

    /**
     * Returns attr when exactly one recording has a value or both values differ. Returns null when
     * both are missing or equal. Values are compared with equals, so 20000.0 and 20000.0001 count
     * as different.
     */
    private static RegisteredAttribute getAttributeIfUnequal(CustomerProject project, RecordingMetaDataEntity rec1,
                                                             RecordingMetaDataEntity rec2, RegisteredAttribute attr, Class<?> clazz) {
        Optional<?> subjectAttr = DAOs.with(AttributeDAO.class, project.getRealm(),
                dao -> dao.getAttributeValue(rec1, project.getProjectConfiguration(), attr, clazz));
        Optional<?> referenceAttr = DAOs.with(AttributeDAO.class, project.getRealm(),
                dao -> dao.getAttributeValue(rec2, project.getProjectConfiguration(), attr, clazz));

        // The XOR is false only when both are present or both absent, so referenceAttr.get() is
        // reached only when both are present.
        if (!(subjectAttr.isPresent() ^ referenceAttr.isPresent())
                && (!subjectAttr.isPresent() || subjectAttr.get().equals(referenceAttr.get()))) {
            return null;
        } else {
            return attr;
        }
    }
}
