/*
 * Imports an unpacked LevelMeter zip into a customer project by loading data_records.xml with
 * Saxon and turning each data record into a folder and each of its measurements into a recording.
 * Image, text note and voice memo galleries are attached at both levels. Per-import state lives in
 * fields (extraction directory, zip name, selector compiler, colormap JSON), so importFromTempDir
 * must set these before the private parse methods run. The colormap must be parsed before any
 * measurement reads it. For each measurement, static KPIs are stored, then datadescription.xml
 * blocks become binary values and setup.xml channels become recording attributes; file paths go
 * through resolveWithin so they stay under the extraction directory.
 */
package de.selsavel.sonotec.zipimport.importer;

import com.google.gson.Gson;

import de.selsavel.server.FoldersAndMeasurementsService;
import de.selsavel.server.MeasurementApplication;
import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SonotecSensor;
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
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for LevelMeter zip files.
 *
 */
public class LevelMeterImporter {

	private static final Logger logger = LoggerFactory.getLogger(LevelMeterImporter.class);
	/**
	 * Supplies the realm for direct DAO saves and the target for KPI storage; all other writes go
	 * through the service.
	 */
	private final CustomerProject project;
	private final FoldersAndMeasurementsService service;

	/**
	 * These fields are overwritten by each import call, so an instance holds the state of one
	 * import at a time.
	 */
	private File tempDir;
	private String fileName;
	/**
	 * Built in readDataRecordsFile from the parsed data_records.xml; every later selector lookup
	 * goes through it, so it stays null until that step has run.
	 */
	private XmlSelectorCompiler selectorCompiler;

	/**
	 * Set on every call; null when data_records.xml has no colormap, and then recordings get no
	 * colormap.
	 */
	private String colormapJson; // will be used in all measurements of this file

	/**
	 * Creates a Parser for LevelMeter files.
	 *
	 * @param project
	 *            Project into which the data will be imported.
	 */
	public LevelMeterImporter(CustomerProject project) {
		this.project = project;
		// One service per importer, bound to the same project as the direct DAO writes.
		this.service = new FoldersAndMeasurementsService(project);
	}

	/**
	 * Imports the extracted zip data to the database.
	 *
	 * @param tempDir
	 *            The location of the zip data.
	 * @param fileName
	 *            The name of the zip file.
	 * @return {@code true} once the import has finished.
	 * @throws ZipParseException if the zip data cannot be parsed.
	 */
	public boolean importFromTempDir(File tempDir, String fileName) throws ZipParseException {
		// Only tempDir is checked; fileName is stored as given and later written onto every
		// created folder.
		Objects.requireNonNull(tempDir);
		logger.info("importing levelmeter zip...");
		this.tempDir = tempDir;
		this.fileName = fileName;

		// The order is required: the compiler must exist before any selector runs, and
		// colormapJson must be set before parseDataRecords creates recordings that read it.
		try {
			readDataRecordsFile();
			parseColorMap();
			parseDataRecords();
		} catch (SaxonApiException e) {
			throw new ZipParseException(e);
		}
		// It never returns false; failure is signalled only through exceptions.
		return true;
	}

	/**
	 * Joins the parts onto the absolute, normalized base and normalizes again, so ".." segments
	 * collapse before the check, which compares whole path elements. With base /tmp/x, parts
	 * "rec", "..", "..", "etc" become /etc and are rejected, while "rec", "0", "a.jpg" give
	 * /tmp/x/rec/0/a.jpg.
	 */
	private static Path resolveWithin(Path base, String... parts) throws IOException {
		Path normalizedBase = base.toAbsolutePath().normalize();
		Path resolved;
		try {
			// Characters the file system rejects raise InvalidPathException, which is mapped to
			// IOException so callers skip the entry like any unreadable file.
			resolved = Paths.get(normalizedBase.toString(), parts).normalize();
		} catch (InvalidPathException e) {
			throw new IOException("invalid path in import data", e);
		}
		if (!resolved.startsWith(normalizedBase)) {
			throw new IOException("path outside of import directory: " + resolved);
		}
		return resolved;
	}

	private void readDataRecordsFile() throws SaxonApiException {
		// A fresh processor per import; the compiler is given the same processor so its selectors
		// evaluate against this document tree.
		Processor processor = new Processor(false);
		DocumentBuilder builder = processor.newDocumentBuilder();
		builder.setLineNumbering(true);
		XdmNode rootNode = builder.build(new File(tempDir, "data_records.xml"));
		this.selectorCompiler = new XmlSelectorCompiler(rootNode, processor);
	}

	/**
	 * A null result from the colormap selector means data_records.xml has no colormap; otherwise
	 * every color node becomes one ColorNode in document order.
	 */
	private void parseColorMap() throws SaxonApiException {
		XdmItem colorMap = selectorCompiler.getSingleValue(Selectors.LM_COLORMAP);
		if (colorMap != null) {
			ArrayList<ColorNode> colors = new ArrayList<>();
			XdmValue colorNodes = selectorCompiler.getValue(Selectors.COLORMAP_NODE, colorMap);

			for (XdmItem colorNode : colorNodes) {
				double position = Double
						.parseDouble(selectorCompiler.getValue(Selectors.ATTRIBUTE_POSITION, colorNode).toString());
				String color = selectorCompiler.getValue(Selectors.ATTRIBUTE_COLOR, colorNode).toString();
				// substring(2) drops the first two characters of the color attribute; a value
				// shorter than two characters throws StringIndexOutOfBoundsException, and a
				// non-numeric position throws NumberFormatException, neither caught here.
				colors.add(new ColorNode(position, color.substring(2)));
			}
			// Serialized once as a JSON array and reused unchanged for every measurement of this
			// import.
			this.colormapJson = new Gson().toJson(colors.toArray(), ColorNode[].class);
		} else {
			// Reset explicitly so a colormap from an earlier import on the same instance does not
			// reach these recordings.
			this.colormapJson = null;
			logger.warn("could not parse colormap");
		}
	}

	private void parseDataRecords() throws SaxonApiException {
		// Records are handled one after another in document order; an exception in one ends the
		// loop, so later records are not imported.
		XdmValue dataRecords = selectorCompiler.getValue(Selectors.ALL_DATARECORDS);
		for (XdmItem dataRecord : dataRecords) {
			parseDataRecord(dataRecord);
		}
	}

	private void parseDataRecord(XdmItem dataRecord) throws SaxonApiException {
		String dataRecordName = selectorCompiler.getValue(Selectors.ATTRIBUTE_NAME, dataRecord).toString();
		String pathToRaw = selectorCompiler.getValue(Selectors.ATTRIBUTE_PATH, dataRecord).toString();
		// The text is parsed as a local date-time and then fixed to UTC; text that is not an ISO
		// date-time throws DateTimeParseException.
		OffsetDateTime creationDate = LocalDateTime.parse(
				selectorCompiler.getValue(Selectors.ATTRIBUTE_CREATIONDATE, dataRecord).toString(),
				DateTimeFormatter.ISO_DATE_TIME).atOffset(ZoneOffset.UTC);
		// The folder is created first because the galleries and recordings below attach to it.
		AssetEntity folder = service.createFolder(dataRecordName, creationDate);
		service.setZipNameForFolder(folder, fileName);
		// Folder-level media files are looked up in the "0" subdirectory of the record's raw path.
		parseImages(dataRecord, pathToRaw, folder);
		parseTextnotes(dataRecord, folder);
		parseVoiceMemos(dataRecord, pathToRaw, folder);
		XdmValue measurements = selectorCompiler.getValue(Selectors.CHILD_MEASUREMENTS, dataRecord);
		for (XdmItem measurement : measurements) {
			parseMeasurement(measurement, folder, pathToRaw);
		}
	}

	private void parseImages(XdmItem dataRecord, String pathToRaw, AbstractWithGalleriesEntity entity)
			throws SaxonApiException {
		// For example pathToRaw "rec1" and image file "a.jpg" resolve to tempDir/rec1/0/a.jpg.
		parseImages(dataRecord, pathToRaw, "0", entity);
	}

	private void parseImages(XdmItem dataRecord, String pathToRaw, String measurementId,
			AbstractWithGalleriesEntity entity) throws SaxonApiException {
		XdmValue images = selectorCompiler.getValue(Selectors.IMAGES, dataRecord);
		// A gallery is created only when at least one image node exists, and it is attached even
		// if every file read below fails.
		if (!images.isEmpty()) {
			MediaGalleryEntity imageGallery = new MediaGalleryEntity(MediaGalleryType.IMAGE,
					SonotecMediaKey.IMAGE.getKey(), "levelmeter images");
			for (XdmItem image : images) {
				addImageToGallery(image, pathToRaw, measurementId, imageGallery);
			}
			service.attachGalleryToEntity(entity, imageGallery);
		}
	}

	private void addImageToGallery(XdmItem image, String pathToRaw, String measurementId,
			MediaGalleryEntity imageGallery) throws SaxonApiException {
		String imageFileName = selectorCompiler.getValue(Selectors.ATTRIBUTE_FILE, image).toString();
		String imageId = selectorCompiler.getValue(Selectors.ATTRIBUTE_ID, image).toString();
		String imageCreationDate = selectorCompiler.getValue(Selectors.ATTRIBUTE_CREATIONDATE, image).toString();
		try {
			// The file name comes from the XML, so resolveWithin keeps it from pointing outside
			// tempDir.
			Path path = resolveWithin(tempDir.toPath(), pathToRaw, measurementId, imageFileName);
			byte[] content = Files.readAllBytes(path);
			service.addImageToGallery(imageGallery, content, imageFileName, imageId, imageCreationDate);
		} catch (IOException e) {
			logger.error("error parsing the image data: ", e);
		}
	}

	private void parseTextnotes(XdmItem dataRecord, AbstractWithGalleriesEntity entity) throws SaxonApiException {
		XdmValue textnotes = selectorCompiler.getValue(Selectors.TEXTNOTES, dataRecord);
		if (!textnotes.isEmpty()) {
			MediaGalleryEntity textnoteGallery = new MediaGalleryEntity(MediaGalleryType.TEXT,
					SonotecMediaKey.TEXTNOTE.getKey(), "levelmeter textnotes");
			for (XdmItem textnote : textnotes) {
				addTextnoteToGallery(textnote, textnoteGallery);
			}
			service.attachGalleryToEntity(entity, textnoteGallery);
		}
	}

	/**
	 * Text notes carry their content inline as an attribute, so no file is read.
	 */
	private void addTextnoteToGallery(XdmItem textnote, MediaGalleryEntity textnoteGallery) throws SaxonApiException {
		String textnoteName = selectorCompiler.getValue(Selectors.ATTRIBUTE_NAME, textnote).toString();
		String textnoteId = selectorCompiler.getValue(Selectors.ATTRIBUTE_ID, textnote).toString();
		String textnoteCreationDate = selectorCompiler.getValue(Selectors.ATTRIBUTE_CREATIONDATE, textnote).toString();
		String content = selectorCompiler.getValue(Selectors.ATTRIBUTE_TEXT, textnote).toString();
		service.addTextnoteToGallery(textnoteGallery, content, textnoteName, textnoteId, textnoteCreationDate);
	}

	private void parseVoiceMemos(XdmItem dataRecord, String pathToRaw, AbstractWithGalleriesEntity entity)
			throws SaxonApiException {
		parseVoiceMemos(dataRecord, pathToRaw, "0", entity);
	}

	private void parseVoiceMemos(XdmItem dataRecord, String pathToRaw, String measurementId,
			AbstractWithGalleriesEntity entity) throws SaxonApiException {
		XdmValue voiceMemos = selectorCompiler.getValue(Selectors.VOICEMEMOS, dataRecord);
		// Same rule as images: the gallery exists only when at least one voice memo node is
		// present.
		if (!voiceMemos.isEmpty()) {
			MediaGalleryEntity voiceMemoGallery = new MediaGalleryEntity(MediaGalleryType.AUDIO,
					SonotecMediaKey.VOICEMEMO.getKey(), "levelmeter voice memo");
			for (XdmItem memo : voiceMemos) {
				addVoiceMemoToGallery(memo, pathToRaw, measurementId, voiceMemoGallery);
			}
			service.attachGalleryToEntity(entity, voiceMemoGallery);
		}
	}

	private void addVoiceMemoToGallery(XdmItem voiceMemo, String pathToRaw, String measurementId,
			MediaGalleryEntity voiceMemoGallery) throws SaxonApiException {
		String voiceMemoFileName = selectorCompiler.getValue(Selectors.ATTRIBUTE_FILE, voiceMemo).toString();
		String voiceMemoId = selectorCompiler.getValue(Selectors.ATTRIBUTE_ID, voiceMemo).toString();
		String voiceMemoCreationDate = selectorCompiler.getValue(Selectors.ATTRIBUTE_CREATIONDATE, voiceMemo)
				.toString();
		try {
			// Resolved like images, under pathToRaw/measurementId.
			Path path = resolveWithin(tempDir.toPath(), pathToRaw, measurementId, voiceMemoFileName);
			byte[] content = Files.readAllBytes(path);
			service.addVoiceMemoToGallery(voiceMemoGallery, content, voiceMemoFileName, voiceMemoId,
					voiceMemoCreationDate);
		} catch (IOException e) {
			// A failed read only skips this memo.
			logger.error("error parsing the voice memo data: ", e);
		}
	}

	private void parseMeasurement(XdmItem measurement, AssetEntity folderEntity, String pathToRaw)
			throws SaxonApiException {
		// The measurement id also names the subdirectory that holds this measurement's media and
		// data files.
		String measurementId = selectorCompiler.getValue(Selectors.ATTRIBUTE_ID, measurement).toString();
		String measurementName = selectorCompiler.getValue(Selectors.ATTRIBUTE_NAME, measurement).toString();
		OffsetDateTime creationDate = LocalDateTime.parse(
				selectorCompiler.getValue(Selectors.ATTRIBUTE_START, measurement).toString(),
				DateTimeFormatter.ISO_DATE_TIME).atOffset(ZoneOffset.UTC);
		String user = selectorCompiler.getValue(Selectors.ATTRIBUTE_USER, measurement).toString();
		String applicationString = selectorCompiler.getValue(Selectors.ATTRIBUTE_APPLICATION, measurement).toString();
		MeasurementApplication application = mapLevelMeterApplication(applicationString);
		String sensorModel = selectorCompiler.getValue(Selectors.ATTRIBUTE_SENSOR, measurement).toString();
		String sensorSerialNumber = selectorCompiler.getValue(Selectors.ATTRIBUTE_SENSOR_SERIAL_NUMBER, measurement).toString();

		// The audio settings node is selected twice, once for the mode key and once for the
		// frequency values; an unrecognised mode key gives an empty Optional.
		Optional<SonotecAudioMode> audioMode = SonotecAudioMode.fromXmlKey(selectorCompiler
				.getValue(Selectors.ATTRIBUTE_AUDIO_MODE, (XdmItem) selectorCompiler.getValue(Selectors.AUDIO_SETTINGS, measurement)).toString());
		// The bandpass limits are kept as the string values of the matched nodes, in document
		// order.
		List<String> bandpassLimits = selectorCompiler
				.getValue(Selectors.ATTRIBUTE_AUDIO_FREQUENCY, (XdmItem) selectorCompiler.getValue(Selectors.AUDIO_SETTINGS, measurement))
				.stream().map(XdmItem::getStringValue).collect(Collectors.toList());

		// The recording must exist before any of the setters below can write to it.
		RecordingMetaDataEntity recording = service.addRecordingToFolder(measurementName, folderEntity, creationDate);
		service.setApplicationForRecording(recording, application);
		service.setUserForRecording(recording, user);
		service.setSensorModelAndSerialNumberForRecording(recording, sensorModel, sensorSerialNumber);

		// bandpass selection
		audioMode.ifPresent(mode -> {
			service.setAudioModeForRecording(recording, mode);
			service.setBandpassLimitsForRecording(recording, mode,
					SonotecZipFormat.LEVELMETER, bandpassLimits);
		});

		// With no colormap in data_records.xml the recording simply gets none.
		if (colormapJson != null) {
			service.setColorMapForRecording(recording, colormapJson);
		}
		parseStaticKPIs(measurement, recording);
		parseImages(measurement, pathToRaw, measurementId, recording);
		parseTextnotes(measurement, recording);
		parseVoiceMemos(measurement, pathToRaw, measurementId, recording);

		// If the folder path is rejected, the method returns after KPIs and media have already
		// been written for this recording.
		File folder;
		try {
			folder = resolveWithin(tempDir.toPath(), pathToRaw, measurementId).toFile();
		} catch (IOException e) {
			logger.error("invalid measurement folder: ", e);
			return;
		}
		// A missing folder leaves the recording without binary data or channel attributes.
		if (folder.exists()) {
			// listFiles returns null when the path is not a directory or cannot be listed, which
			// requireNonNull turns into a NullPointerException. Files come in listing order, and
			// names other than the two below are ignored.
			for (File file : Objects.requireNonNull(folder.listFiles())) {
				if (file.getName().equals("datadescription.xml")) {
					parseDataDescriptionXml(file, recording);
				}
				else if (file.getName().equals("setup.xml")) {
					parseSetupXml(file, recording);
				}
			}
		}
	}

	private void parseStaticKPIs(XdmItem measurement, RecordingMetaDataEntity recording) throws SaxonApiException {
		// The six KPIs are read independently; each missing or empty value is skipped without
		// affecting the others.
		readKPIandAttachToRecording(measurement, recording, Selectors.LM_ATTRIBUTE_KPI_LEQ, "Leq");
		readKPIandAttachToRecording(measurement, recording, Selectors.LM_ATTRIBUTE_KPI_LMIN, "Lmin");
		readKPIandAttachToRecording(measurement, recording, Selectors.LM_ATTRIBUTE_KPI_LMAX, "Lmax");
		readKPIandAttachToRecording(measurement, recording, Selectors.LM_ATTRIBUTE_KPI_LPK, "Lpk");
		readKPIandAttachToRecording(measurement, recording, Selectors.LM_ATTRIBUTE_KPI_TMIN, "Tmin");
		readKPIandAttachToRecording(measurement, recording, Selectors.LM_ATTRIBUTE_KPI_TMAX, "Tmax");
	}

	private void readKPIandAttachToRecording(XdmItem measurement, RecordingMetaDataEntity recording,
			Selectors kpiSelector, String kpiId) throws SaxonApiException {
		// For example an attribute "72.5" is stored as 72.5 under "Leq", an empty attribute is
		// skipped, and a non-numeric text throws NumberFormatException out of the import.
		XdmItem xdmItem = selectorCompiler.getSingleValue(kpiSelector, measurement);
		if (xdmItem != null && !xdmItem.toString().isEmpty()) {
			double kpiValue = Double.parseDouble(xdmItem.getStringValue());
			DBImportUtils.storeValue(project, recording, kpiId, kpiValue);
		}
	}

	/**
	 * Maps the LevelMeter application strings to the Sonotec measurement applications.
	 *
	 * @param application
	 *            The application string from the LevelMeter XML.
	 * @return The matching measurement application, {@code MISCELLANEOUS} if unknown.
	 */
	private MeasurementApplication mapLevelMeterApplication(String application) {
		// Matching is exact and case-sensitive, so "bearing" or "Leak " map to MISCELLANEOUS.
		switch (application) {
		case "Bearing":
			return MeasurementApplication.BEARING_CHECK;
		case "Leak":
			return MeasurementApplication.LEAKAGE_CHECK;
		case "Steam Trap":
			return MeasurementApplication.STEAMTRAP_CHECK;
		case "Valve":
			return MeasurementApplication.VALVE_CHECK;
		case "Partial Discharge":
			return MeasurementApplication.ELECTRIC_CHECK;
		case "Pump":
			return MeasurementApplication.MACHINE_CHECK;
		default:
			return MeasurementApplication.MISCELLANEOUS;
		}
	}

	private void parseDataDescriptionXml(File dataDescriptionXml, RecordingMetaDataEntity recording) {
		DataDescriptionParser dataDescriptionParser = new DataDescriptionParser();
		try {
			// A missing file is only logged here; the checks below then decide whether processing
			// can continue.
			dataDescriptionParser.importDataDescriptionXml(dataDescriptionXml);
		} catch (FileNotFoundException e) {
			logger.warn("Cannot parse datadescription.xml, because it does not exist", e);
		}

		// A parser without a measurement raises NullPointerException and an empty item list raises
		// IllegalStateException; both are unchecked and end the whole import.
		Objects.requireNonNull(dataDescriptionParser.getMeasurement());
		if (dataDescriptionParser.getMeasurement().listItems().isEmpty()) {
			throw new IllegalStateException("datadescription.xml does not contain any items");
		}

		for (Item item : dataDescriptionParser.getMeasurement().listItems()) {
			logger.debug("import datadescription.xml item");

			// An item without blocks also ends the import with IllegalStateException.
			if (item.listBlocks().isEmpty()) {
				throw new IllegalStateException("item in datadescription.xml does not contain any block");
			}

			for (Block block : item.listBlocks()) {
				String blockId = block.getId();
				Optional<ItemType> optType = item.getOptionalType();

				// An unknown item type skips every block of that item, logging one warning per
				// block.
				if (optType.isEmpty()) {
					logger.warn("unknown datadescription.xml item type: {}", item.getFullType());
					continue;
				}

				logger.debug("import block: {}", blockId);
				File inputFile;
				try {
					// The data file sits beside datadescription.xml and is named by concatenating
					// the block id and the item type's file extension.
					inputFile = resolveWithin(dataDescriptionXml.getParentFile().toPath(),
							blockId + optType.get().getFileExtension()).toFile();
				} catch (IOException e) {
					logger.error("invalid data file for block {}", blockId, e);
					continue;
				}
				// A missing data file skips only this block; later blocks and items are stored.
				if (!inputFile.exists()) {
					logger.error("file does not exist {}!", inputFile.getAbsolutePath());
					continue;
				}

				try (FileInputStream fis = new FileInputStream(inputFile)) {
					logger.debug("read data file: {}", inputFile.getAbsolutePath());
					String entityName = blockId + optType.get().getFileExtension();
					byte[] fileContent = FileTools.readStreamToBytes(fis);

					// INT16 items named Signal:Audio:Ch1 keep their raw bytes. Other INT16 items
					// and FLOAT items are converted from little-endian samples by ByteUtils. An
					// unknown sample type throws inside this try, so only this block is skipped.
					switch (item.getSampleType()) {
					case "INT16":
						logger.info("import wave file: {}", inputFile.getAbsolutePath());
						if (item.getName().equals("Signal:Audio:Ch1")) {
							logger.info("use FileTools.readStreamToBytes(fis)");
						} else {
							fileContent = ByteUtils.shortByteArrayToDoubleByteArray(fileContent, ByteOrder.LITTLE_ENDIAN);
						}
						break;
					case "FLOAT":
						fileContent = ByteUtils.floatByteArrayToDoubleByteArray(fileContent, ByteOrder.LITTLE_ENDIAN);
						break;
					default:
						throw new IllegalStateException("unknown sample type: " + item.getSampleType());
					}

					// The MIME type comes from the item type and the stored name matches the data
					// file name.
					BinaryValueEntity valueEntity = new BinaryValueEntity(fileContent, optType.get().getMimeType());
					valueEntity.setName(entityName);
					valueEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), blockId);
					valueEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(),
							recording.getRecordingDateTime().toString());
					// The value is saved in the project's realm before it is attached to the
					// recording and given its attributes.
					DAOs.with(AttributeDAO.class, project.getRealm(), aDao -> aDao.save(valueEntity));
					service.attachAttribute(recording, optType.get().getAttr(), valueEntity);

					service.attachAttribute(valueEntity, Attributes.CoreAttribute.SampleCount, block.getLength());
					service.attachAttribute(valueEntity, Attributes.CoreAttribute.SampleSize, item.getSampleDimension());
					service.attachAttribute(valueEntity, SonotecAttributes.BLOCK_START, block.getStart());
					service.attachAttribute(valueEntity, SonotecAttributes.BLOCK_LENGTH, block.getLength());
					service.attachAttribute(valueEntity, SonotecAttributes.ITEM_NAME, item.getName());
					service.attachAttribute(valueEntity, SonotecAttributes.ITEM_CHANNEL, item.getChannel());
					service.attachAttribute(valueEntity, SonotecAttributes.ITEM_TYPE, item.getType());
					service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SUBTYPE, item.getSubType());
					service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SAMPLE_TYPE, item.getSampleType());
					service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SAMPLE_TIME, item.getSampleTime());
					service.attachAttribute(valueEntity, SonotecAttributes.ITEM_SAMPLE_DIMENSION,
							item.getSampleDimension());
					// Duration is sample time times block length; for example a sample time of
					// 0.001 and a length of 2000 give 2.0.
					service.attachAttribute(valueEntity, SonotecAttributes.DURATION,
							item.getSampleTime() * block.getLength());
				} catch (Exception e) {
					// Any failure for this block is logged and the next block continues; a failure
					// after the save leaves the stored value with only the attributes attached so
					// far.
					logger.error("error storing data for file: " + inputFile.getAbsolutePath(), e);
				}
			}
		}
	}

	private void parseSetupXml(File setupXml, RecordingMetaDataEntity recording) {
		SetupXmlParser setupXmlParser = new SetupXmlParser();
		try {
			// A missing file is only logged; the parser then has no channels, so the check below
			// throws.
			setupXmlParser.importSetupXml(setupXml);
		} catch (FileNotFoundException e) {
			logger.warn("Cannot parse setup.xml, because it does not exist", e);
		}

		int channelCount = setupXmlParser.listChannels().size();
		if (channelCount == 0) {
			// Zero channels end the whole import with IllegalStateException.
			throw new IllegalStateException("channelCount cannot be 0");
		}
		service.attachAttribute(recording, SonotecAttributes.CHANNELS, channelCount);

		// Each channel attaches the same attribute keys to the recording, in the order the parser
		// lists the channels.
		for (Channel channel : setupXmlParser.listChannels()) {
			logger.debug("persist data for channel {}", channel.getName());
			service.attachAttribute(recording, SonotecAttributes.CHANNEL_GAIN, channel.getGain());
			service.attachAttribute(recording, SonotecAttributes.CHANNEL_SAMPLERATE, channel.getSampleRate());
			service.attachAttribute(recording, SonotecAttributes.SENSOR_ID, channel.getSensor().getId());
			service.attachAttribute(recording, SonotecAttributes.SENSOR_MANUFACTURER, channel.getSensor().getManufacturer());
			// The model name is looked up as a known sensor and stored as its URL; an unknown
			// model is stored as an empty string.
			String sensorUrl = SonotecSensor.fromModelName(channel.getSensor().getModel()).map(SonotecSensor::getUrl).orElse("");
			service.attachAttribute(recording, SonotecAttributes.SENSOR_MODEL, sensorUrl);
			service.attachAttribute(recording, SonotecAttributes.SENSOR_SERIAL_NUMBER, channel.getSensor().getSerialNumber());
			service.attachAttribute(recording, SonotecAttributes.SENSOR_SENSITIVITY_VALUE, channel.getSensor().getSensitivityValue());
			service.attachAttribute(recording, SonotecAttributes.SENSOR_SENSITIVITY_UNIT, channel.getSensor().getSensitivityUnit());
		}
	}
}
