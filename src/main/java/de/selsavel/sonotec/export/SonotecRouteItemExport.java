/*
 * Writes one route item and its asset to an export output as nested nodes: the item's own fields
 * first, then an asset node with ratings derived from attributes, the asset code and path, KPIs
 * with recent recordings, media files, the maintenance event and the reference recording settings.
 * execute is the entry point. It calls exportAssetInfos, which opens the asset node and runs most
 * of the asset work inside one AttributeDAO scope for the project realm. exportReferenceSettings
 * runs after that scope closes. Each startNode is matched by a finalizeNode in the same method, so
 * the order of output calls fixes the order and nesting of the exported elements.
 */
package de.selsavel.sonotec.export;

import de.selsavel.server.ConfirmationMethod;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SonotecSeverityState;
import de.selsavel.server.SpringContext;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.EventEntity;
import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteItemEntity;
import de.selsavel.server.data.services.AssetService;
import de.selsavel.server.data.services.KpiRangeService;
import de.selsavel.server.export.Export;
import de.selsavel.server.export.ExportOutput;
import de.selsavel.server.export.ExportPluginConfiguration;
import de.selsavel.server.export.RouteExporter;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.logic.kpi.AbstractSeverityGenerator;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.rest.TrapTypeCategory;
import de.selsavel.server.rest.TrapTypeDTO;
import de.selsavel.server.rest.TrapTypeService;
import de.selsavel.server.service.SonotecRecordingService;
import de.selsavel.server.types.PriorityClass;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.SonotecKPIs;
import de.selsavel.sonotec.zipimport.SonotecKpiView;
import de.selsavel.sonotec.zipimport.SonotecMediaKey;
import de.selsavel.type.PropertyUnit;
import de.selsavel.utils.BandPassUtils;
import de.selsavel.zipimport.MediaMetaKey;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to export {@link RouteItemEntity}
 * 
 */
public class SonotecRouteItemExport extends Export.AbstractExportPlugin<ExportPluginConfiguration, RouteItemEntity, RouteExporter> {

    /** The logger */
    @SuppressWarnings("hiding")
    private static final Logger logger = LoggerFactory.getLogger(SonotecRouteItemExport.class);

    /** Formatter for the exported recording date times */
    private static final DateTimeFormatter dateTimeformatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Both services are looked up from SpringContext once per instance, when the plugin is
     * constructed, and reused for every call.
     */
    private final AssetService                      assetService     = SpringContext.getBean(AssetService.class);
    private final SonotecRecordingService           recordingService = SpringContext.getBean(SonotecRecordingService.class);

    @Override
    public void execute(RouteExporter exporter, ExportOutput outputter) {
        // Route item fields come before the asset node, and the asset node is the last child
        // written for the item.
        outputter.output("id", content.getId());
        outputter.output("index", String.valueOf(content.getIndex()));
        outputter.output("name", content.getName());
        outputter.output("description", content.getDescription());

        // The position is never computed here; every exported item carries the constant "n/a".
        outputter.output("position", "n/a");

        exportAssetInfos(exporter, outputter);
    }

    /**
     * Opens the "asset" node and closes it at the end of this method. Everything except the
     * reference settings is written inside the DAO callback below, so those outputs nest under the
     * asset node in the order of the calls.
     */
    private final void exportAssetInfos(RouteExporter exporter, ExportOutput outputter) {
        // export asset
        outputter.startNode("asset");
        outputter.output("id", String.valueOf(content.getAsset().getId()));
        outputter.output("url", content.getAsset().getUrl());
        outputter.output("defaultName", content.getAsset().getDefaultName());

        // The project supplies both the realm used to obtain the DAO and the configuration set
        // that every attribute lookup below is scoped to.
        final CustomerProject project = exporter.getProject();
        final CustomerManager realm = project.getRealm();
        // consumeWith hands an AttributeDAO for this realm to the lambda, and each attribute read
        // in the lambda goes through that same DAO.
        DAOs.consumeWith(AttributeDAO.class, realm, aDao -> {

            // A missing suffix is exported as an empty string rather than omitted, so the element
            // is always present.
            outputter.output("suffix", aDao.getAttributeValue(content.getAsset(), project.getProjectConfiguration(), SonotecAttributes.SUFFIX, String.class).orElse(""));

            // The severity state and measurement application are read once here because both the
            // damage state and the rating mode depend on them.
            final Optional<String> kpiSeverityState = aDao.getAttributeValue(content.getAsset(), project.getProjectConfiguration(),
                    SonotecAttributes.KPI_SEVERITY_STATE, String.class);
            final Optional<String> measurementApplication = aDao.getAttributeValue(content.getAsset(), project.getProjectConfiguration(),
                    SonotecAttributes.MEASUREMENT_APPLICATION, String.class);

            // THRESHOLDS and a missing state are exported as no rating
            if (kpiSeverityState.isPresent()) {
                // Any stored state other than the THRESHOLDS url is passed through unchanged. For
                // example, a state equal to the THRESHOLDS url is written as the NO_RATING url.
                outputter.output("damageState", kpiSeverityState.get().equals(SonotecSeverityState.THRESHOLDS.getUrl()) ? SonotecSeverityState.NO_RATING.getUrl() : kpiSeverityState.get());
            }
            else {
                outputter.output("damageState", SonotecSeverityState.NO_RATING.getUrl());
            }

            // rating mode is always 'limits' unless we have a steamtrap measurement application where it can also be 'manual'
            if (measurementApplication.isPresent() && measurementApplication.get().equals(MeasurementApplication.STEAMTRAP_CHECK.getUrl())) {
                // if the KPI_SEVERITY_STATE is not set or it is set to THRESHOLDS, then we assume the asset is configured for threshold mode
                outputter.output("ratingmode",
                        (kpiSeverityState.isPresent() && !kpiSeverityState.get().equals(SonotecSeverityState.THRESHOLDS.getUrl()) ? "manual" : "limits"));
            }
            else {
                // Applications other than the steamtrap check get "limits", whatever severity
                // state is stored.
                outputter.output("ratingmode", "limits");
            }

            // measurement application
            outputter.output("application", aDao.getAttributeValue(content.getAsset(), project.getProjectConfiguration(),
                    SonotecAttributes.MEASUREMENT_APPLICATION, String.class).orElse(MeasurementApplication.MISCELLANEOUS.getUrl()));

            // asset code
            final AssetIdEntity code = ConfirmationMethods.getAssetCode(project.getProjectConfiguration(), content.getAsset());
            // The code node holds the asset code's value, its category, and the ConfirmationMethod
            // name mapped from that category.
            outputter.startNode("code");
            outputter.output("value", code.getIdValue());
            outputter.output("category", code.getIdCategory());
            // fromUrl returns an Optional, and get() throws NoSuchElementException when the
            // category url maps to no ConfirmationMethod, so the category must be one of the known
            // urls.
            outputter.output("confirmationMethod", ConfirmationMethod.fromUrl(code.getIdCategory()).get().name());
            outputter.finalizeNode();

            // asset path
            outputter.startNode("path");
            // Each name from the asset path becomes its own "asset" element, in the order the
            // collection iterates.
            Collection<String> assetPath = assetService.getAssetPathNames(EntityId.of(project.getProjectConfiguration()), EntityId.of(content.getAsset()));
            assetPath.forEach(path -> outputter.output("asset", path));
            outputter.finalizeNode();

            // asset KPIs
            exportKpis(exporter, outputter, aDao, project.getProjectConfiguration());

            // asset images
            exportMedia(exporter, outputter, SonotecMediaKey.IMAGE, "images", "image");

            // asset voice memos
            exportMedia(exporter, outputter, SonotecMediaKey.VOICEMEMO, "voiceMemos", "voiceMemo");

            // asset text notes
            exportMedia(exporter, outputter, SonotecMediaKey.TEXTNOTE, "textNotes", "textMemo");

            // The maintenance event is read through the same DAO, so it must stay inside this
            // callback.
            exportMaintenanceCycle(exporter, aDao, outputter);
        });

        // Reference settings use the recording service instead of the DAO, so they are written
        // after the DAO scope closes but still inside the asset node.
        this.exportReferenceSettings(outputter, content.getAsset(), project);
        
        // Closes the "asset" node opened at the start of this method.
        outputter.finalizeNode();
    }
    
    /**
     * Exports the reference settings of this route item
     * 
     * @param outputter the output to write to
     * @param asset the asset of the route item
     * @param project the calling project
     */
    private void exportReferenceSettings(ExportOutput outputter, AssetEntity asset, CustomerProject project) {
        outputter.startNode("referenceSettings");
        
        // The audio mode drives both the "audioMode" key and whether any band-pass frequencies are
        // looked up.
        Optional<SonotecAudioMode> optAudioMode = this.recordingService.getAudioMode(asset, project);
        // Without an audio mode the key is exported as an empty string.
        String key = optAudioMode.map(SonotecAudioMode::getXmlKey).orElse("");
        outputter.output("audioMode", key);
        
        outputter.startNode("audioFrequencies");
        // flatMap yields empty when there is no audio mode or no band-pass limits, and then the
        // "audioFrequencies" node is written with no children.
        Optional<Double[]> frequencies = optAudioMode.flatMap(audioMode -> BandPassUtils.getBandPassLimits(asset, project, audioMode));
        if (frequencies.isPresent()) {
            for (Double frequency : frequencies.get()) {
                // "%.0f" rounds to a whole number with no decimal part. For example, 1234.6
                // becomes "1235".
                outputter.output("audioFrequency", String.format("%.0f", frequency));
            }
        }
        outputter.finalizeNode();
        
        // A missing sample rate is exported as an empty string; a present one uses String.valueOf.
        String sampleRate = this.recordingService.getSampleRate(asset, project).map(String::valueOf).orElse("");
        outputter.output("sampleRate", sampleRate);
        
        // The sensor model is exported by display name, or as an empty string when none is known.
        String sensorModel = this.recordingService.getSensorModel(asset, project).map(sensor -> sensor.getDisplayName()).orElse("");
        outputter.output("sensorModel", sensorModel);
        
        // Closes "referenceSettings"; "audioFrequencies" was already closed above.
        outputter.finalizeNode();
    }

    /**
     * Reads the asset's MaintenanceEvent attribute as an EventEntity. The Optional, which may be
     * empty, is passed to Export.exportMaintenanceEvent, which decides what to write for each
     * case.
     */
    private void exportMaintenanceCycle(RouteExporter exporter, AttributeDAO aDao, ExportOutput outputter) {
        final Optional<EventEntity> optEvent = aDao.getAttributeValue(content.getAsset(), exporter.getProject().getProjectConfiguration(), Attributes.CoreAttribute.MaintenanceEvent, EventEntity.class);
        Export.exportMaintenanceEvent(exporter, outputter, optEvent);
    }

    /**
     * Writes one wrapper node named nodeName and one itemName node per gallery item, each with its
     * metadata and its binary content as a file. The wrapper node is written even when the asset
     * has no gallery for this key, in which case it stays empty.
     */
    private void exportMedia(RouteExporter exporter, ExportOutput outputter, SonotecMediaKey mediaKey, String nodeName, String itemName) {
        outputter.startNode(nodeName);
        // The gallery is selected by the media key's string key, so images, voice memos and text
        // notes each read their own gallery.
        Optional<MediaGalleryEntity> galleryOpt = content.getAsset().getGallery(mediaKey.getKey());
        if (galleryOpt.isPresent()) {
            for (GalleryItemEntity item: galleryOpt.get().getItems()) {
                BinaryValueEntity value = item.getValue();
                Map<String, String> meta = value.getCustomMetaData();

                outputter.startNode(itemName);
                // Only the item at gallery index 0 is marked as favorite.
                outputter.output("favorite", (item.getIndex() == 0));
                outputter.output("mimeType", value.getMimeType());
                outputter.output("name", value.getName());
                outputter.output("description", value.getDescription());

                String mediaId = "";
                // Text notes export their database id as "id". Other media use the MediaId entry
                // of their custom metadata. Both kinds export the database id as webAppId, and
                // mediaId is used only in the error log.
                if (mediaKey == SonotecMediaKey.TEXTNOTE) {
                    // mediaId is set in both branches only so the error log below can name the
                    // item.
                    mediaId = Long.toString(value.getId());
                    outputter.output("id", value.getId());

                    outputter.output("webAppId", value.getId());
                } else {
                    // Map.get returns null when the custom metadata has no MediaId entry, and that
                    // null is then exported as the id.
                    mediaId = meta.get(MediaMetaKey.MediaId.getKey());
                    outputter.output("id", mediaId);

                    outputter.output("webAppId", value.getId());
                }

                // creationDate and date are both written from the same creation date time.
                outputter.output("creationDate", value.getCreationDateTime());
                outputter.output("date", value.getCreationDateTime());

                // now handle actual binary export
                Objects.requireNonNull(value);
                // These checks sit outside the try, so a NullPointerException from them propagates
                // out of this method instead of being recorded as an export error.
                Objects.requireNonNull(value.getBlockValues());

                try {
                    String name = value.getName();
                    // The file goes into a folder per media kind and asset. For example, node
                    // "images" and asset id 42 give "images/42".
                    String path = nodeName + "/" + content.getAsset().getId();
                    Objects.requireNonNull(name);
                    Objects.requireNonNull(path);

                    // An empty block only triggers a warning; the zero-length file is still
                    // written.
                    if (value.getBlockValues().length == 0) {
                        logger.warn("value with block length zero!");
                    }

                    byte[] byteOutput = value.getBlockValues();

                    // Text notes should always have extension ".txt"
                    if (mediaKey == SonotecMediaKey.TEXTNOTE && !name.endsWith(".txt")) {
                        // For example, a text note named "memo" is stored as "memo.txt", while
                        // "memo.txt" is left unchanged.
                        name = name + ".txt";
                    }
                    outputter.outputFile("path", path, name, byteOutput);
                } catch (IOException e) {
                    // A failed file write is recorded on the exporter and logged. The item node is
                    // still finalized below, so the nesting stays balanced and the loop continues
                    // with the next item.
                    exporter.addError("Export failed!", "Export failed, cannot export media file: ", e);
                    logger.error("error exporting media file {}", mediaId, e);
                }

                outputter.finalizeNode();
            }
        }
        // Closes the wrapper node opened at the start, whether or not any items were written.
        outputter.finalizeNode();

    }
    
    /**
     * Outputs the given recording
     * 
     * @param outputter the exporter
     * @param aDao the attribute dao for the given recording
     * @param projectConfiguration the parent project configuration
     * @param entity the recording to output
     * @param loadResult the load result for all KPIs
     * @param kpiDefaultUnitMap the default units for all KPIs
     * @param referenceMeasurement the reference recording to compare the settings with
     */
    private void outputRecording(ExportOutput outputter, AttributeDAO aDao, ConfigurationSet projectConfiguration, RecordingMetaDataEntity entity, SonotecKpiView.KpiLoadResult loadResult, Map<String, PropertyUnit> kpiDefaultUnitMap, RecordingMetaDataEntity referenceMeasurement) {
        
        outputter.startNode("recording");
        // withZoneSameLocal keeps the wall-clock time and relabels it as UTC without converting.
        // For example, 10:00 at +02:00 is written as "T10:00:00.000Z", not 08:00.
        outputter.addAttribute("date", entity.getRecordingDateTime().withZoneSameLocal(ZoneOffset.UTC).format(dateTimeformatter));
        // Name and description attributes are added only when they are non-null and non-empty.
        if (entity.getName() != null && !entity.getName().isEmpty()) {
            outputter.addAttribute("name", entity.getName());
        }
        if (entity.getDescription() != null && !entity.getDescription().isEmpty()) {
            outputter.addAttribute("description", entity.getDescription());
        }
        // This comparison runs once per recording against the single reference recording from the
        // load result.
        outputter.addAttribute("equalRefSettings", this.isEqualRefSettings(aDao, projectConfiguration, entity, referenceMeasurement));
        outputter.startNode("kpiValues");

        // output all KPI values of this recording
        for (SonotecKpiView.KpiBean kpiBean : loadResult) {

            Map<RecordingMetaDataEntity, Object> valuesMap = kpiBean.getValues();

            // Each KPI bean holds values for all loaded recordings, keyed by recording entity, so
            // the lookup picks this recording's value or null.
            Object value = valuesMap.get(entity);
            // Beans without a KPI id are skipped entirely, so no kpi node is opened for them.
            if (kpiBean.getKpiId() == null || kpiBean.getKpiId().isEmpty()) {
                continue;
            }
            
            outputter.startNode("kpi");
            
            outputter.addAttribute("id", kpiBean.getKpiId());
            if (value != null) {
                outputter.addAttribute("value", value);
            } else {
                // A missing value is still exported, with the literal "none", unlike the reference
                // recording, where missing values are skipped.
                outputter.addAttribute("value", "none");
            }
            // The unit is the default unit's formula, or "n/a" when the KPI has no default unit.
            outputter.addAttribute("unit", kpiDefaultUnitMap.containsKey(kpiBean.getKpiId()) ? kpiDefaultUnitMap.get(kpiBean.getKpiId()).getFormula() : "n/a");
            outputter.finalizeNode();
            
        }

        outputter.finalizeNode(); // kpiValues

        outputter.finalizeNode();
    }
    
    /**
     * Checks if the setting of the recording correspond to the reference recording settings
     * 
     * @param aDao the attribute dao to read the settings with
     * @param projectConfiguration of the recording
     * @param entity recording to export
     * @param referenceMeasurement to compare the recording with
     * 
     * @return true if recording is equal to reference recording (audio mode and bandpass limits are equal), else false
     */
    private boolean isEqualRefSettings(AttributeDAO aDao, ConfigurationSet projectConfiguration, RecordingMetaDataEntity entity, RecordingMetaDataEntity referenceMeasurement) {
        // With no reference recording, every recording counts as having equal settings.
        if (referenceMeasurement == null) {
            return true;
        }
        // A missing audio mode reads as "". Two recordings that both lack a mode therefore compare
        // equal.
        final String eAudioModeUrl = aDao.getAttributeValue(entity, projectConfiguration, SonotecAttributes.AUDIO_MODE, String.class).orElse("");
        final String refAudioModeUrl = aDao.getAttributeValue(referenceMeasurement, projectConfiguration, SonotecAttributes.AUDIO_MODE, String.class).orElse("");
        if (!eAudioModeUrl.equals(refAudioModeUrl)) {
            return false;
        }
        // The band-pass limits are read from each recording's asset, not from the recording
        // itself. Optional.equals treats two empty values as equal and compares present values
        // with Double.equals.
        final Optional<Double> eOptBandpassLimitLow = aDao.getAttributeValue(entity.getAsset(), projectConfiguration, SonotecAttributes.BANDPASS_LOWER_LIMIT, Double.class);
        final Optional<Double> eOptBandpassLimitHigh = aDao.getAttributeValue(entity.getAsset(), projectConfiguration, SonotecAttributes.BANDPASS_UPPER_LIMIT, Double.class);
        final Optional<Double> refOptBandpassLimitLow = aDao.getAttributeValue(referenceMeasurement.getAsset(), projectConfiguration, SonotecAttributes.BANDPASS_LOWER_LIMIT, Double.class);
        final Optional<Double> refOptBandpassLimitHigh = aDao.getAttributeValue(referenceMeasurement.getAsset(), projectConfiguration, SonotecAttributes.BANDPASS_UPPER_LIMIT, Double.class);
        if (eOptBandpassLimitLow.equals(refOptBandpassLimitLow) && eOptBandpassLimitHigh.equals(refOptBandpassLimitHigh)) {
            // Spectrograms are compared only after both limits match; the check needs both present
            // or both absent, with equal sample times when present.
            final Optional<BinaryValueEntity> eSpecEntity = aDao.getAttributeValue(entity, projectConfiguration, Attributes.CoreAttribute.Spectrogram, BinaryValueEntity.class);
            final Optional<BinaryValueEntity> refSpecEntity = aDao.getAttributeValue(referenceMeasurement, projectConfiguration, Attributes.CoreAttribute.Spectrogram, BinaryValueEntity.class);
            // if only one spectrogram exists they are not equal
            if ((eSpecEntity.isPresent() != refSpecEntity.isPresent())) {
                return false;
            }
            
            // if both spectrograms exists compare them
            if (eSpecEntity.isPresent() && refSpecEntity.isPresent()) {
                // The sample time is an attribute of each spectrogram's binary entity. If it is
                // missing on both sides, the two empty Optionals are equal.
                final Optional<Double> eSampleTime = aDao.getAttributeValue(eSpecEntity.get(), projectConfiguration, SonotecAttributes.ITEM_SAMPLE_TIME, Double.class);
                final Optional<Double> refSampleTime = aDao.getAttributeValue(refSpecEntity.get(), projectConfiguration, SonotecAttributes.ITEM_SAMPLE_TIME, Double.class);
                return eSampleTime.equals(refSampleTime);
            }
            
            // if both spectrograms don't exists
            return true;
        }
        // A difference in either the lower or the upper band-pass limit makes the settings
        // unequal.
        return false;
        
        
    }
    
    /**
     * Outputs the reference measurement
     * 
     * @param outputter the output to write to
     * @param loadResult the load result containing the reference measurement
     * @param kpiDefaultUnitMap the default units for all KPIs
     */
    private void outputReferenceRecording(ExportOutput outputter, SonotecKpiView.KpiLoadResult loadResult, Map<String, PropertyUnit> kpiDefaultUnitMap) {
        // Called only after exportKpis has checked hasReferenceRecording, so the reference
        // measurement is expected to be present.
        final RecordingMetaDataEntity entity = loadResult.getReferenceMeasurement();
        outputter.startNode("recording");
        outputter.addAttribute("date", entity.getRecordingDateTime().withZoneSameLocal(ZoneOffset.UTC).format(dateTimeformatter));
        // The reference recording is marked with reference="true" and, unlike the other
        // recordings, gets no equalRefSettings attribute.
        outputter.addAttribute("reference", true);
        if (entity.getName() != null && !entity.getName().isEmpty()) {
            outputter.addAttribute("name", entity.getName());
        }
        if (entity.getDescription() != null && !entity.getDescription().isEmpty()) {
            outputter.addAttribute("description", entity.getDescription());
        }
        outputter.startNode("kpiValues");
        
        // output all KPI values of this recording
        for (Map.Entry<String, Number> entry : loadResult.getReferenceMeasurementValues().entrySet()) {

            // Null values are logged and skipped here, so a reference KPI without a value produces
            // no kpi node at all.
            if (entry.getValue()==null) {
                logger.debug("kpiBean.getValues() returns null, this means kpi '{}' doesn't have values", entry.getKey());
                continue;
            }
            outputter.startNode("kpi");
            outputter.addAttribute("id", entry.getKey());
            outputter.addAttribute("value", entry.getValue());
            // Units are resolved the same way as for the other recordings: the default unit's
            // formula, or "n/a".
            outputter.addAttribute("unit", kpiDefaultUnitMap.containsKey(entry.getKey()) ? kpiDefaultUnitMap.get(entry.getKey()).getFormula() : "n/a");
            outputter.finalizeNode();
        }
        outputter.finalizeNode(); // kpiValues
        outputter.finalizeNode();
    }
    
    /**
     * Writes the "kpis" node: the configured KPI list, steamtrap parameters when applicable, up to
     * three recordings plus the reference recording, and the control KPI with its limits. Nothing
     * is written when no KPIs are configured.
     */
    private void exportKpis(RouteExporter exporter, ExportOutput outputter, AttributeDAO aDao, ConfigurationSet projectConfiguration) {

        // obtain configured KPIs
        final Optional<String[]> configuredKpis = SonotecAttributes.getConfiguredKpis(content.getAsset(), exporter.getProject());
        // Returning here, before "kpis" is opened, leaves the asset without any kpis element.
        if (configuredKpis.isEmpty()) {
            logger.debug("no kpis configured for asset {}", content.getAsset().getUrl());
            return;
        }

        // the export is limited to 3 history values
        final int configuredHistoryCount = 3;

        // load all KPI values using the SonotecKpiView class
        final SonotecKpiView.KpiLoadResult loadResult = new SonotecKpiView(exporter.getProject()).loadKpis(content.getAsset(), Arrays.asList(configuredKpis.get()), configuredHistoryCount);
        // The default units map is shared by every unit lookup below; a KPI absent from it is
        // exported with unit "n/a".
        final Map<String, PropertyUnit> kpiDefaultUnitMap = SonotecKPIs.getKpiDefaultUnits();

        logger.debug("Export kpis");
        outputter.startNode("kpis");

        outputter.startNode("configuredKpis");
        for(String kpi : configuredKpis.get()) {
            // Empty KPI ids in the configured array are skipped.
            if (kpi.equals("")) continue;
            outputter.startNode("kpi");
            outputter.addAttribute("id", kpi);
            outputter.addAttribute("unit", kpiDefaultUnitMap.containsKey(kpi) ? kpiDefaultUnitMap.get(kpi).getFormula() : "n/a");
            outputter.finalizeNode();
        }
        outputter.finalizeNode();

        // load some T_kap configuration parameters from the corresponding
        // attributes
        final Optional<String> measurementApplication = aDao.getAttributeValue(content.getAsset(), projectConfiguration, SonotecAttributes.MEASUREMENT_APPLICATION, String.class);

        // The tkap block is written only for the steamtrap check application.
        if (measurementApplication.isPresent() && measurementApplication.get().equals(MeasurementApplication.STEAMTRAP_CHECK.getUrl())) {
            outputter.startNode("tkap");

            // get the assigned trap type
            final Optional<TrapTypeDTO> trapTypeDto = new TrapTypeService().getAssignedTrapType(content.getAsset().getUUID());
            // Without an assigned trap type, the UNKNOWN category url is exported.
            outputter.output("trapType", trapTypeDto.isPresent() ? trapTypeDto.get().getType().getUrl() : TrapTypeCategory.UNKNOWN.getUrl());

            // Missing p1 and p2 attributes default to 0.0.
            outputter.output("p1", aDao.getAttributeValue(content.getAsset(), projectConfiguration, SonotecAttributes.TKAP_P1, Double.class).orElse(0.0));
            outputter.output("p2", aDao.getAttributeValue(content.getAsset(), projectConfiguration, SonotecAttributes.TKAP_P2, Double.class).orElse(0.0));

            // Missing e1 and e2 attributes default to 90.0.
            outputter.output("e1", aDao.getAttributeValue(content.getAsset(), projectConfiguration, SonotecAttributes.TKAP_E1, Double.class).orElse(90.0));
            outputter.output("e2", aDao.getAttributeValue(content.getAsset(), projectConfiguration, SonotecAttributes.TKAP_E2, Double.class).orElse(90.0));

            outputter.finalizeNode();
        }

        // The "recordings" node is omitted entirely when there are neither recordings nor a
        // reference recording.
        if (loadResult.recordingSize()>0 || loadResult.hasReferenceRecording()) {
            
            outputter.startNode("recordings");
            logger.debug("{} recordings found", loadResult.recordingSize());

            for (int i = 0; i < loadResult.recordingSize(); i++) {
                // Index 0 is the actual recording and index i maps to historic recording i - 1.
                // For example, with a size of 3 the order is actual, historic 0, historic 1; empty
                // entries are skipped.
                final Optional<RecordingMetaDataEntity> optEntity = (i == 0 ? loadResult.getActualRecording() : loadResult.getHistoricRecording(i - 1));
                if (optEntity.isEmpty()) continue;
                
                final RecordingMetaDataEntity entity = optEntity.get();
                // The reference measurement passed on may be null, in which case
                // isEqualRefSettings reports true.
                outputRecording(outputter, aDao, projectConfiguration, entity, loadResult, kpiDefaultUnitMap, loadResult.getReferenceMeasurement());
            }
            
            if (loadResult.hasReferenceRecording()) {
                // The reference recording is written after the actual and historic recordings,
                // inside the same "recordings" node.
                outputReferenceRecording(outputter, loadResult, kpiDefaultUnitMap);
            }

            outputter.finalizeNode(); // recordings
        }

        // check if severity is available and put this value into the XML
        final Optional<AbstractSeverityGenerator.KPISeverity> optSeverity = exporter.getSeverity(content.getAsset());
        // The "controlKpi" node is written only when the exporter reports a severity for this
        // asset.
        if (optSeverity.isPresent()) {
            final AbstractSeverityGenerator.KPISeverity severity = optSeverity.get();

            outputter.startNode("controlKpi");
            outputter.startNode("kpi");
            outputter.addAttribute("id", severity.getKpi());
            outputter.addAttribute("unit", kpiDefaultUnitMap.containsKey(severity.getKpi()) ? kpiDefaultUnitMap.get(severity.getKpi()).getFormula() : "n/a");
            // The severity attribute is the enum name of the severity's priority class.
            outputter.addAttribute("severity", severity.getPriorityClass().name());
            // if "actual rec" not available this will be omitted
            loadResult.getActualRecording().ifPresent(
                    rec -> outputter.addAttribute("recordingDateTime", rec.getRecordingDateTime().withZoneSameLocal(ZoneOffset.UTC).format(dateTimeformatter)));
            outputter.finalizeNode();

            outputter.startNode("limits");

            // limits from the KPI ranges of the reference variable
            final Optional<String> optRef = SonotecAttributes.getReferenceVariable(exporter.getProject(), content.getAsset());
            // Without a reference variable, the "limits" node is still written, but it stays
            // empty.
            if (optRef.isPresent()) {
                final KpiRangeService kpiRangeService = SpringContext.getBean(KpiRangeService.class);
                final Optional<AssetKPIRange> kpiRanges = kpiRangeService.getKpiRanges(optRef.get(), content.getAsset(), exporter.getProject());
                // Disabled or missing KPI ranges also leave "limits" empty.
                if (kpiRanges.isPresent() && kpiRanges.get().isEnabled()) {
                    final SingleValueKPILimitHelper.SingleValueKPILimits singleValueLimits = SingleValueKPILimitHelper.getSingleValueLimits(kpiRanges.get());
                    // Double.isFinite rejects infinities and NaN, so a limit that is not finite is
                    // skipped rather than exported.
                    if (Double.isFinite(singleValueLimits.getWarn())) {
                        outputter.startNode("limit");
                        // The warning limit is exported with MEDIUM severity and the error limit
                        // with HIGH, each as a lowerLimit attribute.
                        outputter.addAttribute("severity", PriorityClass.MEDIUM);
                        outputter.addAttribute("lowerLimit", singleValueLimits.getWarn());
                        outputter.finalizeNode();
                    }
                    if (Double.isFinite(singleValueLimits.getError())) {
                        outputter.startNode("limit");
                        outputter.addAttribute("severity", PriorityClass.HIGH);
                        outputter.addAttribute("lowerLimit", singleValueLimits.getError());
                        outputter.finalizeNode();
                    }
                }
            }

            // Closes "limits"; the next call closes "controlKpi".
            outputter.finalizeNode();
            outputter.finalizeNode(); // controlKpi
        }

        // Closes the "kpis" node opened after the configured-KPI check; the early return never
        // reaches it.
        outputter.finalizeNode(); // kpis
    }
}
