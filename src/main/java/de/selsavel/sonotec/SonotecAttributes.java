/*
 * Declares the attribute keys this module registers, each pairing a storage identifier with the
 * Java type of its value. Time-series entries also carry a KPI identifier used to find the
 * attribute from a KPI. Static helpers read per-asset attributes through AttributeDAO, using the
 * project's realm and configuration: the reference variable, and the configured KPI list stored as
 * a JSON string array.
 */
package de.selsavel.sonotec;

import com.google.gson.Gson;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * The KPI identifiers given below are all distinct, so getAttributeByKpiId finds at most one
 * constant for each.
 */
public enum SonotecAttributes implements RegisteredAttribute {

    // Item attributes
    BLOCK_ID("attribute.blockId", String.class),
    BLOCK_START("attribute.blockStart", Long.class),
    BLOCK_LENGTH("attribute.blockLength", Long.class),
    ITEM_NAME("attribute.itemName", String.class),
    ITEM_CHANNEL("attribute.itemChannel", String.class),
    ITEM_TYPE("attribute.itemType", String.class),
    ITEM_SUBTYPE("attribute.itemSubType", String.class),
    ITEM_SAMPLE_TYPE("attribute.itemSampleType", String.class),
    ITEM_SAMPLE_TIME("attribute.itemSampleTime", Double.class),
    ITEM_SAMPLE_DIMENSION("attribute.itemSampleDimension", Long.class),

    // Common attributes
    DURATION("attribute.duration", Double.class),

    // Channel attributes
    CHANNELS("attribute.channelCount", Long.class),
    CHANNEL_GAIN("attribute.gain", String.class),
    CHANNEL_SAMPLERATE("attribute.sampleRate", Long.class),

    // Sensor configuration attributes
    SENSOR_ID("attribute.sensorId", String.class),
    SENSOR_MANUFACTURER("attribute.sensorManufacturer", String.class),
    SENSOR_MODEL("attribute.sensorModel", String.class),
    AUDIO_MODE("attribute.audioMode", String.class),
    HETERODYNE_CENTERFREQUENCY("attribute.centerfrequency", Double.class),
    BANDPASS_UPPER_LIMIT("attribute.bandpass.upperLimit", Double.class),
    BANDPASS_LOWER_LIMIT("attribute.bandpass.lowerLimit", Double.class),
    SENSOR_SERIAL_NUMBER("attribute.serialNumber", String.class),
    SENSOR_SENSITIVITY_VALUE("attribute.sensorSensitivityValue", Double.class),
    SENSOR_SENSITIVITY_UNIT("attribute.sensorSensitivityUnit", String.class),
    SUFFIX("attribute.suffix", String.class),
    MEASUREMENT_APPLICATION("attribute.measurementapplication", String.class),
    CONFIRMATION_METHOD("attribute.confirmationmethod", String.class),

    // KPI states
    KPI_SEVERITY_STATE("attribute.kpiSeverityState", String.class),
    KPI_THRESHOLDS("attribute.kpiThresholds", String.class),
    KPI_CONFIGURATION("attribute.asset.kpiconfiguration", String.class),
    KPI_SELECTION_CONFIGURATION("attribute.asset.kpiselectionconfiguration", String.class),

    // Item data : xyz[], value, ...

    SOUNDLEVEL_L_T("attribute.soundlevel_L_t", "st:L", BinaryValueEntity.class),
    SOUNDLEVEL_LF_T("attribute.soundlevel_LF_t", "st:LF", BinaryValueEntity.class),
    SOUNDLEVEL_LPK_T("attribute.soundlevel_Lpk_t", "st:Lpk", BinaryValueEntity.class),
    SOUNDLEVEL_LEQ_T("attribute.soundlevel_Leq_t", "st:Leq", BinaryValueEntity.class),
    SOUNDLEVEL_LMIN_T("attribute.soundlevel_Lmin_t", "st:Lmin", BinaryValueEntity.class),
    SOUNDLEVEL_LMAX_T("attribute.soundlevel_Lmax_t", "st:Lmax", BinaryValueEntity.class),
    AUDIOLEVEL_LAUDIO_T("attribute.audiolevel_LAudio_t", BinaryValueEntity.class),
    TEMPERATURE("attribute.temperature", "st:T", BinaryValueEntity.class),
    AUDIOLEVEL_LAUDIOMAX("attribute.audiolevel_LAudiomax", BinaryValueEntity.class),
    AUDIOLEVEL_LAUDIOMIN("attribute.LAudiomin", BinaryValueEntity.class),

    ASSET_MAINTENANCE_ACTION("attribute.assetMaintenanceAction", String.class),
    /**
     * Its value type is a recording entity rather than text or a number.
     */
    REFERENCE_MEASUREMENT("attribute.referenceMeasurement", RecordingMetaDataEntity.class),
    MEASUREMENT_USERNAME("attribute.measurementUsername", String.class),

    // TKAP properties
    TKAP_P1("attribute.tkap.p1", Double.class),
    TKAP_P2("attribute.tkap.p2", Double.class),
    TKAP_T1("attribute.tkap.t1", "st:T1", BinaryValueEntity.class),
    TKAP_T2("attribute.tkap.t2", "st:T2", BinaryValueEntity.class),
    TKAP_E1("attribute.tkap.e1", Double.class),
    TKAP_E2("attribute.tkap.e2", Double.class),
    TKAP_USAGE("attribute.tkap.usage", String.class),
    TKAP_NOMINAL_SIZE("attribute.tkap.nominalsize", String.class),
    TKAP_MOUNTING_POSITION("attribute.tkap.mountingposition", String.class),
    TKAP_CONNECTION_TYPE("attribute.tkap.connectiontype", String.class),

    // Steam Loss properties
    SL_CLOSED_SYSTEMS_FACTOR("attribute.steamloss.closedsystemsfactor", Double.class),
    SL_REAL_LEAK_SIZE_FACTOR("attribute.steamloss.realleaksizefactor", Double.class),
    SL_WORKING_HOURS("attribute.steamloss.workinghours", Double.class),
    SL_COST_PER_UNIT("attribute.steamloss.costperunit", Double.class),

    // Measurement spectrum colorscheme
    COLORMAP_JSON("attribute.measurementColorMap", String.class),
    MEASUREMENT_SYSTEM("attribute.measurementSystem", String.class),

    /**
     * Stored as a binary value like the series, but has no KPI identifier.
     */
    REPORT_LOGO("attribute.logo", BinaryValueEntity.class),

    TRAPTYPE_TEMPLATE_ID("attribute.tkap.traptypetemplateid", Long.class),

    ORIGINAL_FOLDER_NAME("attribute.originalFolderName", String.class),
    FOLDER_CREATIONDATE("attribute.folderCreationDate", String.class),

    //GAIN
    GAIN_MODE("attribute.gainMode", String.class),
    GAIN_AMOUNT("attribute.gainAmount", Long.class),
    GAIN_OVERLOAD("attribute.gainOverload", Boolean.class),

    CREST_FACTOR("attribute.twlp.LC", "st:CF", BinaryValueEntity.class),
    ;

    /**
     * Type the stored value is read as; for example, KPI_CONFIGURATION is a String holding JSON
     * text.
     */
    private final Class<?> valueClass;
    private final String url;
    private final String kpiId;

    /**
     * Leaves the KPI identifier null, which getKpiId then returns.
     */
    SonotecAttributes(String url, Class<?> clazz) {
        this(url, null, clazz);
    }

    SonotecAttributes(String url, String kpiId, Class<?> clazz) {
        this.valueClass = clazz;
        this.url = url;
        this.kpiId = kpiId;
    }


    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Class<?> getValueClass() {
        return valueClass;
    }

    public String getKpiId() {
        return kpiId;
    }

    /**
     * One shared Gson instance; Gson is thread-safe, so concurrent calls may reuse it.
     */
    private static final Gson gson = new Gson();

    /**
     * The DAO is opened on the project's realm and closed by try-with-resources after the single
     * read.
     */
    public static Optional<String> getReferenceVariable(CustomerProject project, AssetEntity asset) {
        try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
            return dao.getAttributeValue(asset, project.getProjectConfiguration(), Attributes.CoreAttribute.ReferenceVariable, String.class);
        }
    }

    /**
     * Reads the KPI configuration text and parses it as a JSON string array, so ["st:L","st:Leq"]
     * becomes two entries. An empty Optional stays empty, and malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    public static Optional<String[]> getConfiguredKpis(AssetEntity asset, CustomerProject project) {
        return DAOs.with(AttributeDAO.class, project.getRealm(),
                        aDao -> aDao.getAttributeValue(asset, project.getProjectConfiguration(), SonotecAttributes.KPI_CONFIGURATION, String.class))
                .map(json -> gson.fromJson(json, String[].class));
    }

    public static Optional<SonotecAttributes> getAttributeByKpiId(String kpiId) {
        // Constants without a KPI identifier are skipped before comparing, so a null argument
        // matches nothing and yields an empty Optional.
        return Arrays.stream(SonotecAttributes.values()).filter(attr -> attr.getKpiId() != null && attr.getKpiId().equals(kpiId)).findFirst();
    }

    /**
     * Reads the same attribute as the overload above, with the arguments in the other order. It
     * rejects a null asset up front and gets the DAO through DAOs.with instead of opening one
     * itself.
     */
    public static Optional<String> getReferenceVariable(AssetEntity asset, CustomerProject project) {
        Objects.requireNonNull(asset);
        return DAOs.with(AttributeDAO.class, project.getRealm(),
                aDao -> aDao.getAttributeValue(asset, project.getProjectConfiguration(),
                        Attributes.CoreAttribute.ReferenceVariable, String.class));
    }
}
