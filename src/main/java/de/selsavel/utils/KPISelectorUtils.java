package de.selsavel.utils;

import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecSensor;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.SonotecKPIs;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * This class is used to calculate some Sonotec corner cases concerning the
 * visibility of KPIs.
 *
 */
public class KPISelectorUtils {
    /**
     * Supplies the realm and project configuration for every attribute lookup.
     */
    private final CustomerProject project;

    public KPISelectorUtils(CustomerProject project) {
        this.project = project;
    }

    /**
     * Calculates and returns all KPIs which must be hidden for the given asset based on some extra checks
     */
    public Set<SonotecKPIs.KpiConfig> calculateHiddenKPIsForAsset(AssetEntity asset) {
        Set<SonotecKPIs.KpiConfig> hiddenKpis = new HashSet<>();
        // A null asset hides nothing.
        if (asset == null) return hiddenKpis;

        // st:T1, st:T2 and st:deltaT stay visible only for steam trap check assets with TKAP
        // permission. An asset without an application attribute counts as MISCELLANEOUS, so these
        // KPIs are hidden for it.
        if (!getApplication(asset).equals(MeasurementApplication.STEAMTRAP_CHECK)
                || !PermissionUtils.canUseTKAP()) {
            // An id without a known config is skipped.
            SonotecKPIs.getKpiConfigFromKpiId("st:T1").ifPresent(hiddenKpis::add);
            SonotecKPIs.getKpiConfigFromKpiId("st:T2").ifPresent(hiddenKpis::add);
            SonotecKPIs.getKpiConfigFromKpiId("st:deltaT").ifPresent(hiddenKpis::add);
        }

        return hiddenKpis;
    }

    /**
     * Calculates and returns all KPIs which must be hidden for the given recording based on some extra checks
     */
    public Set<SonotecKPIs.KpiConfig> calculateHiddenKPIsForRecording(RecordingMetaDataEntity recording) {
        Set<SonotecKPIs.KpiConfig> hiddenKpis = new HashSet<>();
        if (recording == null) return hiddenKpis;

        // Collect KPIs that are not supported by the given sensor
        if (SonotecSensor.BS20.getModelNames().stream()
                .noneMatch(name -> Objects.equals(name, getSensorModel(recording)))) {
            SonotecKPIs.getKpiConfigFromKpiId("st:T").ifPresent(hiddenKpis::add);
        }
        return hiddenKpis;
    }

    private MeasurementApplication getApplication(AssetEntity asset) {
        Objects.requireNonNull(asset);

        Optional<String> optApplicationUrl = DAOs.with(AttributeDAO.class,
                project.getRealm(),
                aDao -> aDao.getAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.MEASUREMENT_APPLICATION, String.class));

        // A missing application attribute falls back to MISCELLANEOUS.
        return optApplicationUrl
                .map(MeasurementApplication::fromUrl)
                .orElse(MeasurementApplication.MISCELLANEOUS);
    }

    private String getSensorModel(RecordingMetaDataEntity recording) {
        Objects.requireNonNull(recording);

        Optional<String> optSensorModel = DAOs.with(AttributeDAO.class,
                project.getRealm(),
                aDao -> aDao.getAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.SENSOR_MODEL, String.class));

        // The URL is mapped to a sensor and then to its display name. A missing attribute or an
        // unknown URL gives "".
        return optSensorModel.flatMap(sensorUrl -> SonotecSensor.fromUrl(sensorUrl)
                .map(SonotecSensor::getDisplayName)).orElse("");
    }
}
