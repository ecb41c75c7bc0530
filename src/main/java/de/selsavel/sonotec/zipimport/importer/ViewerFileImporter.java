/*
 * Imports an unpacked viewer export into a customer project. It parses export.xml at the root of
 * the temporary directory with Saxon, and each item matched by the folder selector becomes a
 * folder asset whose measurements become recordings. Folders and measurements share the helpers
 * for images, text memos and voice memos. Measurements also get audio mode, KPI, colour map and
 * gain values, then binary data and channel setup from their raw directory. importFromTempDir must
 * be the entry point, because it sets tempDir, fileName and the selector compiler that every other
 * method reads.
 */
package de.selsavel.sonotec.zipimport.importer;

import com.google.gson.Gson;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.UI;

import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SonotecSensor;
import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.uielements.widgets.ColorNode;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.zipimport.ItemType;
import de.selsavel.sonotec.zipimport.SonotecMediaKey;
import de.selsavel.sonotec.zipimport.importer.exception.ZipParseException;
import de.selsavel.sonotec.zipimport.importer.lmdata.Block;
import de.selsavel.sonotec.zipimport.importer.lmdata.Channel;
import de.selsavel.sonotec.zipimport.importer.lmdata.DataDescriptionParser;
import de.selsavel.sonotec.zipimport.importer.lmdata.Item;
import de.selsavel.sonotec.zipimport.importer.lmdata.SetupXmlParser;
import de.selsavel.sonotec.zipimport.importer.selectors.Selectors;
import de.selsavel.sonotec.zipimport.importer.selectors.XmlSelectorCompiler;
import de.selsavel.tools.FileTools;
import de.selsavel.tools.Translator;
import de.selsavel.type.MediaGalleryType;
import de.selsavel.utils.ByteUtils;
import de.selsavel.utils.DBImportUtils;
import de.selsavel.zipimport.MediaMetaKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-import state lives in mutable fields, so one instance handles one import at a time;
 * measurementIndex keeps counting across calls of importFromTempDir on the same instance.
 */
public class ViewerFileImporter {

  private static final Logger logger = LoggerFactory.getLogger(ViewerFileImporter.class);

  private final CustomerProject project;
  private final FoldersAndMeasurementsService service;
  /**
   * Set by importFromTempDir; it is the base for resolving all relative paths and for the
   * containment check in isInsideTempDir.
   */
  private File tempDir;
  private String fileName;
  /**
   * Built from export.xml in readExportXmlFile and null until then, so any parse method called
   * before it fails.
   */
  private XmlSelectorCompiler selectorCompiler;
  /**
   * Dates in export.xml carry no zone: they are parsed with this pattern and then pinned to UTC.
   */
  private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private final Translator translator;
  /**
   * Numbers the generated measurement names; it starts at 1 and rises once per measurement across
   * all folders of the import.
   */
  private int measurementIndex = 1;

  public ViewerFileImporter(CustomerProject project) {
    this.project = project;
    this.service = new FoldersAndMeasurementsService(project);
    // UI.getCurrent() is null when no Vaadin UI is bound to the current thread, e.g. in a
    // background import; German is then used for generated names.
    final Locale locale = Optional.ofNullable(UI.getCurrent()).map(AbstractComponent::getLocale)
        .orElse(Locale.GERMAN);
    translator = new UiTranslator(locale);
  }

  /**
   * Returns true whenever it finishes, and failures come out as exceptions. Only Saxon errors are
   * wrapped in ZipParseException; runtime exceptions such as the IllegalStateException from data
   * or setup parsing pass through unwrapped.
   */
  public boolean importFromTempDir(File tempDir, String fileName) throws ZipParseException {
    Objects.requireNonNull(tempDir);
    logger.info("importing zip...");
    this.tempDir = tempDir;
    this.fileName = fileName;

    // Order matters: the selector compiler built from export.xml is needed by every parse method
    // called afterwards.
    try {
      readExportXmlFile();
      parseAllFolders();
    } catch (SaxonApiException e) {
      throw new ZipParseException(e);
    }
    return true;
  }

  private void readExportXmlFile() throws SaxonApiException {
    // false selects a processor without licensed Saxon features; line numbering keeps source
    // positions on the built nodes. A missing or malformed export.xml raises SaxonApiException,
    // which the caller wraps.
    final Processor processor = new Processor(false);
    final DocumentBuilder builder = processor.newDocumentBuilder();
    builder.setLineNumbering(true);
    final XdmNode rootNode = builder.build(new File(tempDir, "export.xml"));
    this.selectorCompiler = new XmlSelectorCompiler(rootNode, processor);
  }

  private void parseAllFolders() throws SaxonApiException {
    final XdmValue folders = selectorCompiler.getValue(Selectors.ALL_FOLDERS);
    for (final XdmSequenceIterator iterator = folders.iterator(); iterator.hasNext(); ) {
      final XdmItem folder = iterator.next();
      parseFolder(folder);
    }
  }

  /**
   * The folder asset is created first so galleries and recordings can attach to it; pathToRaw is
   * the folder's raw-data directory relative to tempDir, used to find image and voice memo files.
   */
  private void parseFolder(XdmItem folder) throws SaxonApiException {
    final String folderName = selectorCompiler.getSingleValue(Selectors.FOLDER_INFO_NAME, folder)
        .getStringValue();
    final String pathToRaw = selectorCompiler.getSingleValue(Selectors.FOLDER_INFO_PATH, folder)
        .getStringValue();
    // A date not matching yyyy-MM-dd HH:mm:ss throws DateTimeParseException, which nothing here
    // catches, so the import stops.
    final OffsetDateTime creationDate = LocalDateTime
        .parse(selectorCompiler.getSingleValue(Selectors.FOLDER_INFO_DATE, folder)
            .getStringValue(), dtf).atOffset(ZoneOffset.UTC);
    final AssetEntity folderAsset = service.createFolder(folderName, creationDate);
    service.setZipNameForFolder(folderAsset, fileName);
    parseImages(folder, pathToRaw, folderAsset);
    parseTextMemos(folder, folderAsset);
    parseVoiceMemos(folder, pathToRaw, folderAsset);

    final XdmValue measurements = selectorCompiler
        .getValue(Selectors.FOLDER_MEASUREMENTS, folder);
    for (final XdmSequenceIterator iterator = measurements.iterator(); iterator.hasNext(); ) {
      final XdmItem measurement = iterator.next();
      parseMeasurement(measurement, folderAsset);
    }
  }

  /**
   * Builds one recording: metadata from export.xml first, then media, then the binary data and
   * channel setup found in the measurement's raw directory.
   */
  private void parseMeasurement(XdmItem measurement, AssetEntity folderAsset)
      throws SaxonApiException {

    // The post-increment gives the first measurement 1 and the next 2, regardless of which folder
    // it belongs to.
    String measurementName = translator
        .text("steamexpert.importer.measurement", measurementIndex++);

    final OffsetDateTime creationDate = LocalDateTime
        .parse(selectorCompiler.getSingleValue(Selectors.MEASUREMENT_DATE, measurement)
            .getStringValue(), dtf).atOffset(ZoneOffset.UTC);

    final String pathToRaw = selectorCompiler
        .getSingleValue(Selectors.MEASUREMENT_PATH, measurement).getStringValue();
    final String user = selectorCompiler.getSingleValue(Selectors.MEASUREMENT_USER, measurement)
        .getStringValue();

    final MeasurementApplication application = convertToMeasurementApplication(
        selectorCompiler.getSingleValue(Selectors.MEASUREMENT_APPLICATION, measurement)
            .getStringValue());
    final String sensorModel = selectorCompiler.getSingleValue(Selectors.SENSOR_MODEL, measurement)
        .getStringValue();
    final String sensorSerialNumber = selectorCompiler
        .getSingleValue(Selectors.SENSOR_SERIAL_NUMBER, measurement).getStringValue();

    // The recording must exist before the setters and parse helpers below, since they all attach
    // to it.
    final RecordingMetaDataEntity recording = service
        .addRecordingToFolder(measurementName, folderAsset, creationDate);

    service.setApplicationForRecording(recording, application);
    service.setUserForRecording(recording, user);
    service
        .setSensorModelAndSerialNumberForRecording(recording, sensorModel, sensorSerialNumber);
    parseAudioMode(measurement, recording);
    parseStaticKPIs(measurement, recording);
    parseColorMap(measurement, recording);
    parseGain(measurement, recording);
    parseImages(measurement, pathToRaw, recording);
    parseTextMemos(measurement, recording);
    parseVoiceMemos(measurement, pathToRaw, recording);

    // Search for item and setup file
    final File folder = Paths.get(tempDir.getAbsolutePath(), pathToRaw).toFile();
    if (!isInsideTempDir(folder.toPath())) {
      logger.warn("measurement path outside of import directory: {}", pathToRaw);
    } else if (folder.exists()) {
      // listFiles gives no order, so datadescription.xml and setup.xml may be handled in either
      // order; other files are ignored. If the path exists but is not a directory, listFiles
      // returns null and requireNonNull throws.
      for (final File file : Objects.requireNonNull(folder.listFiles())) {
        if (file.getName().equals("datadescription.xml")) {
          parseDataDescriptionXml(file, recording, measurement);
        } else if (file.getName().equals("setup.xml")) {
          parseSetupXml(file, recording);
        }
      }
    }
  }

  /**
   * Gain is optional: a NullPointerException raised while reading mode, amount or overload skips
   * storing gain entirely. A non-numeric amount throws NumberFormatException, which is not caught.
   * Boolean.parseBoolean turns anything but a case-insensitive "true" into false.
   */
  private void parseGain(XdmItem measurement, RecordingMetaDataEntity recording)
      throws SaxonApiException {
    try {
      String mode = selectorCompiler.getSingleValue(Selectors.GAIN_MODE, measurement)
          .getStringValue();
      int amount = Integer
          .parseInt(
              selectorCompiler.getSingleValue(Selectors.GAIN_AMOUNT, measurement).getStringValue());
      boolean overload = Boolean.parseBoolean(
          selectorCompiler.getSingleValue(Selectors.GAIN_OVERLOAD, measurement).getStringValue());
      service.setGainConfigurationForRecording(recording, mode, amount, overload);
    } catch (NullPointerException e) {
      logger.info("no gain information found, skip...");
    }
  }

  private void parseAudioMode(XdmItem measurement, RecordingMetaDataEntity recording)
      throws SaxonApiException {
    // Limits depend on the mode: HETERODYNE stores its one frequency, PHASE_VOCODER its lower then
    // upper limit, and any other known mode an empty list. An unrecognized mode key stores neither
    // mode nor limits.
    final List<String> bandpassLimits = new ArrayList<>();
    Optional<SonotecAudioMode> audioMode = SonotecAudioMode.fromXmlKey(selectorCompiler
        .getSingleValue(Selectors.AUDIO_MODE, measurement).getStringValue());
    if (audioMode.isPresent()) {
      final SonotecAudioMode mode = audioMode.get();
      if (mode.equals(SonotecAudioMode.HETERODYNE)) {
        String heterodyne = selectorCompiler
            .getSingleValue(Selectors.HETERODYNE_FREQUENCY, measurement).getStringValue();
        bandpassLimits.add(heterodyne);
      } else if (audioMode.get().equals(SonotecAudioMode.PHASE_VOCODER)) {
        String lowerLimit = selectorCompiler
            .getSingleValue(Selectors.PHASE_VOCODER_LOWER_LIMIT, measurement).getStringValue();
        String upperLimit = selectorCompiler
            .getSingleValue(Selectors.PHASE_VOCODER_UPPER_LIMIT, measurement).getStringValue();
        bandpassLimits.add(lowerLimit);
        bandpassLimits.add(upperLimit);
      }
      service.setAudioModeForRecording(recording, mode);
      service.setBandpassLimitsForRecording(recording, mode, SonotecZipFormat.VIEWER_FILE,
          bandpassLimits);
    }
  }

  /**
   * Maps the application label by exact, case-sensitive match; any other text, e.g. "leak" or an
   * empty string, becomes MISCELLANEOUS, while null makes the switch throw NullPointerException.
   */
  private MeasurementApplication convertToMeasurementApplication(String measurementApplication) {
    switch (measurementApplication) {
      case "Machine Condition":
        return MeasurementApplication.MACHINE_CHECK;
      case "Steam Trap":
        return MeasurementApplication.STEAMTRAP_CHECK;
      case "Bearing":
        return MeasurementApplication.BEARING_CHECK;
      case "Leak":
        return MeasurementApplication.LEAKAGE_CHECK;
      case "Electrical Inspection":
        return MeasurementApplication.ELECTRIC_CHECK;
      case "Lubrication":
        return MeasurementApplication.LUBRICATION;
      case "Valve":
        return MeasurementApplication.VALVE_CHECK;
      case "Tightness":
        return MeasurementApplication.TIGHTNESS_CHECK;
      default:
        return MeasurementApplication.MISCELLANEOUS;
    }
  }

  private void parseStaticKPIs(XdmItem measurement, RecordingMetaDataEntity recording)
      throws SaxonApiException {
    final XdmValue kpis = selectorCompiler.getValue(Selectors.CHILD_KPIS, measurement);
    for (final XdmSequenceIterator iterator = kpis.iterator(); iterator.hasNext(); ) {
      final XdmItem kpi = iterator.next();
      parseKPIandAttachToRecording(kpi, recording);
    }
  }

  /**
   * Name and value attributes are read as strings; a value that is not a number throws
   * NumberFormatException. Only the exact id DeltaT is renamed to deltaT before storage, and all
   * other ids are stored as they come.
   */
  private void parseKPIandAttachToRecording(XdmItem kpi, RecordingMetaDataEntity recording)
      throws SaxonApiException {
    String kpiId = selectorCompiler.getValue(Selectors.ATTRIBUTE_NAME, kpi).toString();
    double kpiValue = Double
        .parseDouble(selectorCompiler.getValue(Selectors.ATTRIBUTE_VALUE, kpi).toString());
    if (kpiId.equals("DeltaT")) {
      kpiId = "deltaT";
    }
    DBImportUtils.storeValue(project, recording, kpiId, kpiValue);
  }

  /**
   * Returns the value of the first KPI whose raw id equals wantedKpiId, or empty when none does.
   * Ids are compared before any renaming, so "deltaT" would not find a DeltaT entry.
   */
  private Optional<Double> getValueOfKPI(XdmItem measurement, String wantedKpiId)
      throws SaxonApiException {
    final XdmValue kpis = selectorCompiler.getValue(Selectors.CHILD_KPIS, measurement);
    for (final XdmSequenceIterator iterator = kpis.iterator(); iterator.hasNext(); ) {
      final XdmItem kpi = iterator.next();
      String kpiId = selectorCompiler.getValue(Selectors.ATTRIBUTE_NAME, kpi).toString();
      if (wantedKpiId.equals(kpiId)) {
        return Optional.of(Double
            .parseDouble(selectorCompiler.getValue(Selectors.ATTRIBUTE_VALUE, kpi).toString()));
      }
    }
    return Optional.empty();
  }

  /**
   * Each node's position and colour string become a ColorNode, and the list is stored on the
   * recording as a JSON array produced by Gson. A missing colour map only logs a warning.
   */
  private void parseColorMap(XdmItem measurement, RecordingMetaDataEntity recording)
      throws SaxonApiException {
    final XdmItem colorMap = selectorCompiler.getSingleValue(Selectors.COLORMAP, measurement);
    if (colorMap != null) {
      final ArrayList<ColorNode> colors = new ArrayList<>();
      for (XdmSequenceIterator iterator = selectorCompiler.getValue(Selectors.NODE, colorMap)
          .iterator(); iterator.hasNext(); ) {
        final XdmItem colorNode = iterator.next();
        final double position = Double.parseDouble(
            selectorCompiler.getValue(Selectors.ATTRIBUTE_POSITION, colorNode).toString());
        final String color = selectorCompiler.getValue(Selectors.ATTRIBUTE_COLOR, colorNode)
            .toString();
        // The first two characters of the colour string are dropped, e.g. "ABCDEF12" becomes
        // "CDEF12"; a string shorter than two characters throws.
        colors.add(new ColorNode(position, color.substring(2)));
      }
      final String colormapJson = new Gson().toJson(colors.toArray(), ColorNode[].class);
      service.setColorMapForRecording(recording, colormapJson);
    } else {
      logger.warn("could not parse colormap");
    }
  }

  /**
   * A gallery is created only when at least one image exists, and it is attached to the entity
   * after all images were added. Folders and recordings both use this.
   */
  private void parseImages(XdmItem xdmItem, String pathToRaw, AbstractWithGalleriesEntity entity)
      throws SaxonApiException {
    final XdmValue images = selectorCompiler.getValue(Selectors.CHILD_IMAGES, xdmItem);
    if (!images.isEmpty()) {
      final MediaGalleryEntity imageGallery = new MediaGalleryEntity(MediaGalleryType.IMAGE,
          SonotecMediaKey.IMAGE.getKey(), "images");
      for (final XdmSequenceIterator iterator = images.iterator(); iterator.hasNext(); ) {
        final XdmItem image = iterator.next();
        addImageToGallery(image, pathToRaw, imageGallery);
      }
      service.attachGalleryToEntity(entity, imageGallery);
    }
  }

  private void addImageToGallery(XdmItem image, String pathToRaw, MediaGalleryEntity imageGallery)
      throws SaxonApiException {
    final String imageFileName = selectorCompiler.getSingleValue(Selectors.TAG_FILE, image)
        .getStringValue();
    // The id is the file name up to its first dot: "pic.01.jpg" gives "pic". A name without a dot
    // makes indexOf return -1, and substring throws.
    final String imageId = imageFileName.substring(0, imageFileName.indexOf('.'));
    final String imageCreationDate = selectorCompiler.getSingleValue(Selectors.TAG_DATE, image)
        .getStringValue();
    final Path path = Paths.get(tempDir.getAbsolutePath(), pathToRaw, imageFileName);
    // Image names come from export.xml, so a name such as ../x.jpg that normalizes outside tempDir
    // is logged and skipped rather than read.
    if (!isInsideTempDir(path)) {
      logger.error("image path outside of import directory: {}", path);
      return;
    }

    // A read failure drops only this image; the gallery is still attached with the others.
    try {
      final byte[] content = Files.readAllBytes(path);
      service.addImageToGallery(imageGallery, content, imageFileName, imageId, imageCreationDate);
    } catch (IOException e) {
      logger.error("error parsing the image data: ", e);
    }
  }

  private void parseTextMemos(XdmItem xdmItem, AbstractWithGalleriesEntity entity)
      throws SaxonApiException {
    final XdmValue textmemos = selectorCompiler.getValue(Selectors.CHILD_TEXTMEMOS, xdmItem);
    if (!textmemos.isEmpty()) {
      final MediaGalleryEntity textnoteGallery = new MediaGalleryEntity(MediaGalleryType.TEXT,
          SonotecMediaKey.TEXTNOTE.getKey(), "textmemos");
      for (final XdmSequenceIterator iterator = textmemos.iterator(); iterator.hasNext(); ) {
        final XdmItem textmemo = iterator.next();
        addTextMemoToGallery(textmemo, textnoteGallery);
      }
      service.attachGalleryToEntity(entity, textnoteGallery);
    }
  }

  private void addTextMemoToGallery(XdmItem textmemo, MediaGalleryEntity textmemoGallery)
      throws SaxonApiException {
    // Text memos have no file, so a fresh random UUID is passed for both id arguments; importing
    // the same memo twice gives different ids.
    final String textnoteId = UUID.randomUUID().toString();
    final String textnoteCreationDate = selectorCompiler.getSingleValue(Selectors.TAG_DATE, textmemo)
        .getStringValue();
    final String content = selectorCompiler.getSingleValue(Selectors.TAG_TEXT, textmemo)
        .getStringValue();
    service.addTextnoteToGallery(textmemoGallery, content, textnoteId, textnoteId,
        textnoteCreationDate);
  }

  /**
   * Mirrors parseImages for audio: the gallery exists only when voice memos are present, and it is
   * attached after all of them were added.
   */
  private void parseVoiceMemos(XdmItem xdmItem, String pathToRaw, AbstractWithGalleriesEntity entity)
      throws SaxonApiException {
    final XdmValue voiceMemos = selectorCompiler.getValue(Selectors.CHILD_VOICEMEMOS, xdmItem);
    if (!voiceMemos.isEmpty()) {
      MediaGalleryEntity voiceMemoGallery = new MediaGalleryEntity(MediaGalleryType.AUDIO,
          SonotecMediaKey.VOICEMEMO.getKey(), "voice memo");
      for (final XdmSequenceIterator iterator = voiceMemos.iterator(); iterator.hasNext(); ) {
        final XdmItem voicememo = iterator.next();
        addVoiceMemoToGallery(voicememo, pathToRaw, voiceMemoGallery);
      }
      service.attachGalleryToEntity(entity, voiceMemoGallery);
    }
  }

  private void addVoiceMemoToGallery(XdmItem voiceMemo, String pathToRaw, MediaGalleryEntity voiceMemoGallery)
      throws SaxonApiException {
    final String voiceMemoFileName = selectorCompiler.getSingleValue(Selectors.TAG_FILE, voiceMemo)
        .getStringValue();
    // The same first-dot rule as for images applies, with the same failure for names without a
    // dot.
    final String voiceMemoId = voiceMemoFileName.substring(0, voiceMemoFileName.indexOf('.'));
    final String voiceMemoCreationDate = selectorCompiler.getSingleValue(Selectors.TAG_DATE, voiceMemo)
        .getStringValue();
    final Path path = Paths.get(tempDir.getAbsolutePath(), pathToRaw, voiceMemoFileName);
    if (!isInsideTempDir(path)) {
      logger.error("voice memo path outside of import directory: {}", path);
      return;
    }

    try {
      final byte[] content = Files.readAllBytes(path);
      service.addVoiceMemoToGallery(voiceMemoGallery, content, voiceMemoFileName, voiceMemoId, voiceMemoCreationDate);
    } catch (IOException e) {
      logger.error("error parsing the voice memo data: ", e);
    }
  }

  /**
   * Stores one binary value per block of each item, read from the directory that holds
   * datadescription.xml. An XML without items, or an item without blocks, throws
   * IllegalStateException outside the per-block try, which ends the whole import.
   */
  private void parseDataDescriptionXml(final File dataDescriptionXml,
      final RecordingMetaDataEntity recording, final XdmItem measurement) {
    final DataDescriptionParser dataDescriptionParser = new DataDescriptionParser();
    try {
      dataDescriptionParser.importDataDescriptionXml(dataDescriptionXml);
    } catch (FileNotFoundException e) {
      logger.warn("Cannot parse datadescription.xml, because it does not exist", e);
    }

    Objects.requireNonNull(dataDescriptionParser.getMeasurement());
    if (dataDescriptionParser.getMeasurement().listItems().isEmpty()) {
      throw new IllegalStateException("datadescription.xml does not contain any items");
    }
    for (final Item item : dataDescriptionParser.getMeasurement().listItems()) {
      logger.debug("import datadescription.xml item");
      if (item.listBlocks().isEmpty()) {
        throw new IllegalStateException("item in datadescription.xml does not contain any block");
      }

      for (final Block block : item.listBlocks()) {

        final String blockId = block.getId();
        // Items of unknown type are skipped block by block, after the empty-block check has
        // already passed for them.
        final Optional<ItemType> optType = item.getOptionalType();
        if (optType.isEmpty()) {
          logger.warn("unknown datadescription.xml item type: {}", item.getFullType());
          continue;
        }
        logger.debug("import block: {}", blockId);
        // The data file name is block id plus the type's extension, e.g. block id b1 with
        // extension .ext resolves to b1.ext next to datadescription.xml.
        final File inputFile = Paths
            .get(dataDescriptionXml.getParentFile().getAbsolutePath(),
                blockId + optType.get().getFileExtension())
            .toFile();
        // Block ids come from the data description, so the resolved file is checked against
        // tempDir like the other paths.
        if (!isInsideTempDir(inputFile.toPath())) {
          logger.error("data file outside of import directory: {}", inputFile.getAbsolutePath());
          continue;
        }
        if (!inputFile.exists()) {
          logger.error("file does not exist {}!", inputFile.getAbsolutePath());
          // A missing data file skips only this block; later blocks and items are stored.
          continue;
        }

        try (FileInputStream fis = new FileInputStream(inputFile)) {
          logger.debug("read data file: {}", inputFile.getAbsolutePath());
          final String entityName = blockId + optType.get().getFileExtension();
          byte[] fileContent = FileTools.readStreamToBytes(fis);
          // The sample type decides how bytes are stored. An unknown type throws inside the try
          // and is caught below, so only that block is skipped.
          switch (item.getSampleType()) {
            case "INT16":

              logger.info("import wave file: {}", inputFile.getAbsolutePath());
              if (item.getName().equals("Signal:Audio:Ch1")) {
                // audio channel data is stored unconverted
                logger.info("use FileTools.readStreamToBytes(fis)");
              } else {
                // Non-audio INT16 data is converted by ByteUtils from little-endian 16-bit samples
                // into a double byte array.
                fileContent = ByteUtils.shortByteArrayToDoubleByteArray(fileContent,
                    ByteOrder.LITTLE_ENDIAN);
              }
              break;

            case "FLOAT":
              // FLOAT data is likewise converted from little-endian floats into a double byte
              // array.
              fileContent = ByteUtils.floatByteArrayToDoubleByteArray(fileContent,
                  ByteOrder.LITTLE_ENDIAN);
              break;

            default:
              throw new IllegalStateException("unknown sample type: " + item.getSampleType());
          }

          // The entity is named like the data file and tagged with the block id and the recording
          // time, then saved through AttributeDAO in the project's realm before any attribute
          // links are made.
          BinaryValueEntity valueEntity = new BinaryValueEntity(fileContent,
              optType.get().getMimeType());
          valueEntity.setName(entityName);
          valueEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), blockId);
          valueEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(),
              recording.getRecordingDateTime().toString());

          DAOs.with(AttributeDAO.class, project.getRealm(),
              aDao -> aDao.save(valueEntity));

          // attach blob to recording
          service.attachAttribute(recording, optType.get().getAttr(), valueEntity);

          // attach metadata item to blob
          service.attachAttribute(valueEntity, Attributes.CoreAttribute.SampleCount,
              block.getLength());
          service
              .attachAttribute(valueEntity, Attributes.CoreAttribute.SampleSize,
                  item.getSampleDimension());
          service.attachAttribute(valueEntity, SonotecAttributes.BLOCK_START, block.getStart());
          service.attachAttribute(valueEntity, SonotecAttributes.BLOCK_LENGTH, block.getLength());
          service.attachAttribute(valueEntity, SonotecAttributes.ITEM_NAME, item.getName());
          service.attachAttribute(valueEntity, SonotecAttributes.ITEM_CHANNEL, item.getChannel());
          service.attachAttribute(valueEntity, SonotecAttributes.ITEM_TYPE, item.getType());
          service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SUBTYPE, item.getSubType());
          service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SAMPLE_TYPE,
              item.getSampleType());
          service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SAMPLE_TIME,
              item.getSampleTime());
          service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SAMPLE_DIMENSION,
              item.getSampleDimension());
          // Duration is sample time times block length, e.g. 0.0001 per sample over 50000 samples
          // gives 5.0.
          service.attachAttribute(valueEntity, SonotecAttributes.DURATION,
              item.getSampleTime() * block.getLength());

          // attach custom attributes to recording
          getValueOfKPI(measurement, "P1")
              .ifPresent(value -> service.attachAttribute(recording, SonotecAttributes.TKAP_P1, value));
          // Like P1, each KPI lookup runs inside the block loop, so it repeats for every stored
          // block and happens only when at least one block gets this far.
          getValueOfKPI(measurement, "P2")
              .ifPresent(value -> service.attachAttribute(recording, SonotecAttributes.TKAP_P2, value));
          getValueOfKPI(measurement, "E1")
              .ifPresent(value -> service.attachAttribute(recording, SonotecAttributes.TKAP_E1, value));
          getValueOfKPI(measurement, "E2")
              .ifPresent(value -> service.attachAttribute(recording, SonotecAttributes.TKAP_E2, value));

        } catch (Exception e) {
          // Any failure while reading, converting, saving or attaching is logged, and the loop
          // moves on to the next block.
          logger.error("error storing data for file: " + inputFile.getAbsolutePath(), e);
        }
      }
    }
  }

  /**
   * Both paths are made absolute and normalized, so .. segments are resolved before comparing.
   * Path.startsWith compares whole name elements: with base /tmp/imp, /tmp/imp/a passes,
   * /tmp/imp/../x becomes /tmp/x and fails, and /tmp/imp2 fails too.
   */
  private boolean isInsideTempDir(Path path) {
    final Path base = tempDir.toPath().toAbsolutePath().normalize();
    return path.toAbsolutePath().normalize().startsWith(base);
  }

  /**
   * Stores the channel count and then, for each channel, gain, sample rate and sensor details on
   * the recording. Zero channels throws IllegalStateException, which is not caught and ends the
   * import.
   */
  private void parseSetupXml(final File setupXml, final RecordingMetaDataEntity recording) {

    final SetupXmlParser setupXmlParser = new SetupXmlParser();
    try {
      setupXmlParser.importSetupXml(setupXml);
    } catch (FileNotFoundException e) {
      logger.warn("Cannot parse setup.xml, because it does not exist", e);
    }

    int channelCount = setupXmlParser.listChannels().size();
    if (channelCount == 0) {
      throw new IllegalStateException("channelCount cannot be 0");
    }

    service.attachAttribute(recording, SonotecAttributes.CHANNELS, channelCount);

    // Every channel attaches to the same attribute keys on the recording; how repeated keys
    // combine is left to attachAttribute.
    for (final Channel channel : setupXmlParser.listChannels()) {
      logger.debug("persist data for channel {}", channel.getName());
      // create attributes
      service.attachAttribute(recording, SonotecAttributes.CHANNEL_GAIN, channel.getGain());
      service
          .attachAttribute(recording, SonotecAttributes.CHANNEL_SAMPLERATE, channel.getSampleRate());
      service.attachAttribute(recording, SonotecAttributes.SENSOR_ID, channel.getSensor().getId());
      service.attachAttribute(recording, SonotecAttributes.SENSOR_MANUFACTURER,
          channel.getSensor().getManufacturer());
      // The sensor model attribute holds the URL of the matching known sensor rather than the
      // model name; an unknown model stores an empty string.
      String sensorUrl = SonotecSensor.fromModelName(channel.getSensor().getModel())
          .map(SonotecSensor::getUrl).orElse("");
      service.attachAttribute(recording, SonotecAttributes.SENSOR_MODEL,
          sensorUrl);
      service.attachAttribute(recording, SonotecAttributes.SENSOR_SERIAL_NUMBER,
          channel.getSensor().getSerialNumber());
      service.attachAttribute(recording, SonotecAttributes.SENSOR_SENSITIVITY_VALUE,
          channel.getSensor().getSensitivityValue());
      service.attachAttribute(recording, SonotecAttributes.SENSOR_SENSITIVITY_UNIT,
          channel.getSensor().getSensitivityUnit());
    }
  }
}
