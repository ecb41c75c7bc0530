/*
 * Names the XPath expressions the importer evaluates, each constant holding one expression string
 * that XmlSelectorCompiler compiles on first use and evaluates against either the whole document
 * or a caller-given context node. Expressions starting with // search the entire document whatever
 * the context is, while relative ones such as items/item only match when the matching parent node
 * is passed as context. Expressions ending in string(...) or concat(...) yield atomic strings
 * instead of nodes. toString returns the expression, so a constant logs or concatenates as its
 * XPath.
 */
package de.selsavel.sonotec.zipimport.importer.selectors;

public enum Selectors {

  /**
   * Absolute paths; these give the same result whichever context node is set.
   */
  ROOT("//root"),
  USER("//root/user"),
  USER_ID("//root/user/id"),
  USER_NAME("//root/user/name"),
  APP("//root/app"),
  /**
   * From here on the paths are relative and select children of the context node passed by the
   * caller.
   */
  VERSION("version"),
  ROUTE("//root/routes/route"),
  ROUTE_ITEM("items/item"),
  ID("id"),
  INDEX("index"),
  PROJECT_ID("projectID"),
  NAME("name"),
  DESCRIPTION("description"),
  CREATOR_ID("creatorID"),
  DAMAGE_STATE("damageState"),
  RATING_MODE("ratingmode"),
  ASSET("asset"),
  URL("url"),
  /**
   * Some constants share identical text, for example ASSET_IMAGE and CHILD_IMAGES, or KPI and
   * CHILD_KPIS; the compiler caches per constant, so each is compiled separately.
   */
  ASSET_IMAGE("images/image"),
  PATH("path"),
  WEBAPP_ID("webAppId"),
  DATE("date"),
  CREATION_DATE("creationDate"),
  ASSET_VOICEMEMO("voiceMemos/voiceMemo"),
  ASSET_TEXTMEMO("textNotes/textMemo"),
  TITLE("title"),
  STATE("state"),
  LOG("log"),
  NOTE("note"),
  BROKEN("broken"),
  QR_CODE("qrcode"),
  SCANNED("scanned"),
  AUDIOMODE("audio-mode"),
  MEASUREMENT("measurements/measurement"),
  MEASUREMENT_PROPERTIES_LEVEL_MIN("properties/levelMin"),
  MEASUREMENT_PROPERTIES_LEVEL_MAX("properties/levelMax"),
  MEASUREMENT_PROPERTIES_LEVEL_LPK("properties/levelLpk"),
  MEASUREMENT_PROPERTIES_LEVEL_LEQ("properties/levelLeq"),
  MEASUREMENT_PROPERTIES_DURATION("properties/duration"),
  MEASUREMENT_PROPERTIES_SENSOR("properties/sensor"),
  MEASUREMENT_PROPERTIES_P1("properties/p1"),
  MEASUREMENT_PROPERTIES_P2("properties/p2"),
  MEASUREMENT_PROPERTIES_E1("properties/e1"),
  MEASUREMENT_PROPERTIES_E2("properties/e2"),
  MEASUREMENT_PROCESS_STATE("properties/processState"),
  MEASUREMENT_LM_DATA("lm-data"),
  MEASUREMENT_LM_DAT("dat"),
  MEASUREMENT_LM_WAVE("wav"),
  MEASUREMENT_LM_XML("xml"),
  MEASUREMENT_COLORMAP("colorMap"),
  MEASUREMENT_COLORMAP_COLORNODE("colorNode"),
  COLORNODE_POSTION("position"),
  COLORNODE_COLOR("color"),
  BANDPASSLIMITS("bandpasslimits/frequency"),
  KPI("kpis/kpi"),
  VALUE("value"),
  FAVORITE("favorite"),
  MIME_TYPE("mimeType"),

  /**
   * XPath names are case-sensitive, so these capitalised element names never match the lower-case
   * measurement elements selected above.
   */
  ALL_MEASUREMENTS("//Measurements/Measurement"),
  CHILD_MEASUREMENTS("Measurements/Measurement"),

  ALL_DATARECORDS("//DataRecords/DataRecord"),
  /**
   * Walks up from the context node; with nested DataRecord elements every enclosing one is
   * returned, outermost first.
   */
  MEASUREMENT_RECORD("ancestor::DataRecord"),
  AUDIO_SETTINGS("AudioSettings"),
  IMAGES("Images/Image"),
  VOICEMEMOS("VoiceMemos/VoiceMemo"),
  TEXTNOTES("TextNotes/TextNote"),
  MEASUREMENT_ITEM("measurement/data/item"),
  /**
   * A function as the last path step gives one string per matching block, in document order,
   * rather than attribute nodes.
   */
  MEASUREMENT_BLOCK("blocks/block/string(@id)"),
  /**
   * Yields one string per type_info child, for example type "a" and subtype "b" give "a/b";
   * missing attributes add nothing, so both missing give "/".
   */
  ITEM_TYPE("type_info/concat(@type, '/', @subtype)"),
  BLOCK_LENGTH("blocks/block/string(@length)"),
  BLOCK_SAMPLEDIMENSION("sampling_info/string(@sample_dimension)"),
  LM_COLORMAP("//ColorMap"),
  COLORMAP_NODE("Node"),

  //setup
  SETUP("//setup"),
  SETUP_CHANNELS("//setup/channels/channel"),
  SENSOR("sensor"),
  SENSITIVITY("sensitivity"),

  /**
   * Matches every measurement element at any depth, including those that FOLDER_MEASUREMENTS
   * reaches relative to a folder.
   */
  DATADESC_MEASUREMENTS("//measurement"),
  DATA_ITEM("data/item"),
  ITEM_TYPE_INFO("type_info"),
  ITEM_SAMPLING_INFO("sampling_info"),
  ITEM_BLOCK("blocks/block"),

  /**
   * Folder and measurement children below are relative to one folder or measurement node from
   * these absolute selections.
   */
  ALL_FOLDERS("//folders/folder"),
  //folderInfo
  FOLDER_INFO_NAME("folderInfo/name"),
  FOLDER_INFO_PATH("folderInfo/path"),
  FOLDER_INFO_DATE("folderInfo/date"),

  CHILD_IMAGES("images/image"),
  CHILD_TEXTMEMOS("textMemos/textMemo"),
  CHILD_VOICEMEMOS("voiceMemos/voiceMemo"),
  CHILD_KPIS("kpis/kpi"),
  FOLDER_MEASUREMENTS("measurements/measurement"),

  //measurementInfo
  MEASUREMENT_DATE("measurementInfo/date"),
  MEASUREMENT_DURATION("measurementInfo/duration"),
  MEASUREMENT_APPLICATION("measurementInfo/application"),
  MEASUREMENT_PATH("measurementInfo/path"),
  MEASUREMENT_USER("measurementInfo/user"),

  SENSOR_MODEL("sensor/model"),
  SENSOR_SERIAL_NUMBER("sensor/serialNumber"),

  //colorMap
  COLORMAP("colorMap"),
  NODE("node"),

  //audioSettings
  AUDIO_MODE("audio/mode"),
  HETERODYNE_FREQUENCY("audio/frequencies/heterodyne"),
  PHASE_VOCODER_LOWER_LIMIT("audio/frequencies/lowerLimit"),
  PHASE_VOCODER_UPPER_LIMIT("audio/frequencies/upperLimit"),

  GAIN_MODE("gain/mode"),
  GAIN_AMOUNT("gain/gainAmount"),
  GAIN_OVERLOAD("gain/overload"),

  TAG_FILE("file"),
  TAG_DATE("date"),
  TAG_TEXT("text"),

  ATTRIBUTE_START("string(@start)"),
  ATTRIBUTE_ID("string(@id)"),
  ATTRIBUTE_PATH("string(@path)"),
  ATTRIBUTE_TEXT("string(@text)"),
  ATTRIBUTE_CREATIONDATE("string(@creation_date)"),
  ATTRIBUTE_FILE("string(@file)"),
  ATTRIBUTE_NAME("string(@name)"),
  ATTRIBUTE_DURATION("string(@duration)"),
  ATTRIBUTE_SENSOR("string(@sensor)"),
  ATTRIBUTE_SENSOR_SERIAL_NUMBER("string(@sensor_serial_no)"),
  ATTRIBUTE_AUDIO_MODE("string(@audio_mode)"),
  /**
   * Returns attribute nodes rather than strings, any number of them, so a caller can read each
   * matching attribute's name as well as its value.
   */
  ATTRIBUTE_AUDIO_FREQUENCY("@*[ends-with(local-name(), '_frequency')]"),
  ATTRIBUTE_APPLICATION("string(@application)"),
  ATTRIBUTE_CATEGORY("string(@category)"),
  ATTRIBUTE_SAMPLERATE("string(@sample_rate)"),
  ATTRIBUTE_SAMPLETYPE("string(@sample_type)"),
  ATTRIBUTE_SAMPLETIME("string(@sample_time)"),
  ATTRIBUTE_SAMPLEDIMENSION("string(@sample_dimension)"),
  ATTRIBUTE_GAIN("string(@gain)"),
  ATTRIBUTE_TYPE("string(@type)"),
  ATTRIBUTE_SUBTYPE("string(@subtype)"),
  ATTRIBUTE_MANUFACTURER("string(@manufacturer)"),
  ATTRIBUTE_MODEL("string(@model)"),
  ATTRIBUTE_SERIALNUMBER("string(@serial_number)"),
  ATTRIBUTE_VALUE("string(@value)"),
  ATTRIBUTE_UNIT("string(@unit)"),
  ATTRIBUTE_VERSION("string(@version)"),
  ATTRIBUTE_BASETIME("string(@base_time)"),
  ATTRIBUTE_CHANNEL("string(@channel)"),
  ATTRIBUTE_LENGTH("string(@length)"),
  ATTRIBUTE_USER("string(@user)"),
  ATTRIBUTE_POSITION("string(@position)"),
  ATTRIBUTE_COLOR("string(@color)"),
  /**
   * Attribute names are fixed to Ch1 and T_1, so attributes for other channels are not read by
   * these constants.
   */
  LM_ATTRIBUTE_KPI_LEQ("string(@Leq_Ch1)"),
  LM_ATTRIBUTE_KPI_LMIN("string(@Lmin_Ch1)"),
  LM_ATTRIBUTE_KPI_LMAX("string(@Lmax_Ch1)"),
  LM_ATTRIBUTE_KPI_LPK("string(@Lpk_Ch1)"),
  LM_ATTRIBUTE_KPI_TMIN("string(@T_1_min)"),
  LM_ATTRIBUTE_KPI_TMAX("string(@T_1_max)");

  /**
   * The expression text as written above, compiled unchanged by XmlSelectorCompiler.
   */
  private final String xpath;

  Selectors(String xpath) {
    this.xpath = xpath;
  }

  public String getXpath() {
    return xpath;
  }

  @Override
  public String toString() {
    return getXpath();
  }
}
