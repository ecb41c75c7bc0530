/*
 * Imports an unpacked route export (a "routes.xml" plus media and measurement files in a temporary
 * folder) into one customer project's database. importFromTempDir parses the XML with Saxon,
 * checks that the expected exporter app produced it, and then walks every route, route item, asset
 * media entry and measurement. For each one it finds or creates the matching route, route item,
 * gallery and recording entities and writes attribute values through the DAO helpers. The temp
 * folder, import name and compiled XML selectors are kept in fields during one import call, so the
 * later private methods depend on importFromTempDir having set them first. Every file path named
 * in the XML is resolved against the temp folder and rejected if it leaves it.
 */
package de.selsavel.sonotec.zipimport.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import config.AppConfig;

import de.selsavel.server.SonotecAudioMode;
import de.selsavel.server.SonotecSensor;
import de.selsavel.server.SonotecSeverityState;
import de.selsavel.server.SpringContext;
import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteItemEntity;
import de.selsavel.server.events.Events;
import de.selsavel.server.service.SonotecRecordingService;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.zipimport.ItemType;
import de.selsavel.sonotec.zipimport.SonotecMediaKey;
import de.selsavel.sonotec.zipimport.importer.exception.ImporterException;
import de.selsavel.sonotec.zipimport.importer.exception.WrongProjectException;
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
import de.selsavel.utils.BandPassUtils;
import de.selsavel.utils.ByteUtils;
import de.selsavel.utils.DBImportUtils;
import de.selsavel.utils.DateUtils;
import de.selsavel.utils.StreamUtils;
import de.selsavel.zipimport.MediaMetaKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds per-import state in fields, so one instance should run one import at a time; the project
 * and mismatch flag are fixed at construction, while the temp folder, import name and selector
 * compiler are replaced on every importFromTempDir call.
 */
public class AssetExpertImporter {

	private final static Logger logger = LoggerFactory.getLogger(AssetExpertImporter.class);
	/**
	 * Bound to the document parsed in getXMLRootNode; every selector lookup in this class goes
	 * through it, so it is null until that method has run.
	 */
	private XmlSelectorCompiler selectorCompiler;
	/**
	 * Base folder for all relative paths found in the XML; resolveInTempDir refuses any path that
	 * normalizes to a location outside it.
	 */
	private File tempDir;
	private final CustomerProject project;
	/**
	 * Only used to name the archive in error messages; it may be null because importFromTempDir
	 * does not check it.
	 */
	private String importName;
	/**
	 * When true, routes whose project ID differs from the target project are imported anyway (with
	 * a warning per item) instead of aborting with WrongProjectException.
	 */
	private final boolean allowProjectMismatch;
	
	/**
	 * The target project is mandatory because every DAO call below uses its realm and
	 * configuration.
	 */
	public AssetExpertImporter(CustomerProject project, boolean allowProjectMismatch) {
		Objects.requireNonNull(project);
		this.project = project;
		this.allowProjectMismatch = allowProjectMismatch;
	}
		
	/**
	 * Runs the import in a fixed order: store the folder and name, build the XML tree and selector
	 * compiler, check the exporter, then parse the routes. It returns true on success and
	 * otherwise throws; Saxon errors are wrapped in ZipParseException, while WrongProjectException
	 * and other importer errors pass through unchanged. Routes already written before a failure
	 * stay in the database.
	 */
	public boolean importFromTempDir(final File tempDir, String importName) throws ImporterException {
		Objects.requireNonNull(tempDir);
		this.importName = importName;
		this.tempDir = tempDir;
		// The export is recognised only by this fixed file name directly inside the temp folder;
		// getXMLRootNode throws an ImporterException when it is missing.
		final File xmlFile = new File(tempDir, "routes.xml");
		try {
			final XdmNode root = getXMLRootNode(xmlFile);

			checkXML(root);
			parseXML(root);

			return true;
		} catch (SaxonApiException e) {
			throw new ZipParseException(e);
		}
	}
	
	/**
	 * Aborts before any database work when the document lacks the root element or was not written
	 * by the expected app.
	 */
	private void checkXML(XdmNode root) throws SaxonApiException, ImporterException {
		Objects.requireNonNull(root);
		logger.debug("parse AE zip file: {}", root.getUnderlyingNode().getBaseURI());

		// A missing root element ends the import with IllegalArgumentException rather than an
		// ImporterException, so callers that catch only importer errors will not see it as one.
		if (selectorCompiler.getValue(Selectors.ROOT).size() == 0) {
			throw new IllegalArgumentException("Not an AssetExpert export, because no root tag found");
		}
		
		checkApp(root);
	}

	/**
	 * Reads the app element, requires its name to equal the expected exporter string exactly
	 * (case-sensitive), and only logs the version, so any exporter version is accepted.
	 */
	private void checkApp(final XdmNode root) throws SaxonApiException, ImporterException {
		Objects.requireNonNull(root);
		final XdmItem result = selectorCompiler.getSingleValue(Selectors.APP, root);
		if (result == null) {
			throw new ImporterException(String.format("The source of archive '%s' is not AssetExpert. The 'app' tag is missing.", importName));
		}

		final String appName = selectorCompiler.getSingleValue(Selectors.NAME, result).getStringValue();
		if (!appName.equals("AssetExpert")) {
			throw new ImporterException("exporter was not AssetExpert");
		}
		final String appVersion = selectorCompiler.getSingleValue(Selectors.VERSION, result).getStringValue();
		logger.info("exporter app: {} version: {}", appName, appVersion);
	}
	
	/**
	 * The user name read here is handed down to every recording created in this import, where
	 * appendRecordingToProject stores it as the measurement user name.
	 */
	private void parseXML(final XdmNode root) throws SaxonApiException, ImporterException {
		Objects.requireNonNull(root);
		final String username = selectorCompiler.getSingleValue(Selectors.USER_NAME, root).getStringValue();
		logger.debug("username: {}", username);
		parseRoutes(username);
	}

	/**
	 * Each route is processed in its own DAO callback, so a Saxon error in one route does not stop
	 * the next; such errors are collected and the first one is rethrown after all routes ran. A
	 * project mismatch, a bad number or a runtime exception stops the loop at once.
	 */
	private void parseRoutes(final String spUsername) throws SaxonApiException, ImporterException {
		final XdmValue routes = selectorCompiler.getValue(Selectors.ROUTE);
		final List<ImporterException> exList = new ArrayList<>();
		for(final Iterator<XdmItem> iterator = routes.iterator(); iterator.hasNext();) {
			final XdmItem route = iterator.next();
			logger.info("route found.");
			// Long.parseLong throws NumberFormatException for a non-numeric project ID, which ends
			// the whole import.
			final long projectID = Long.parseLong(selectorCompiler.getSingleValue(Selectors.PROJECT_ID, route).getStringValue());
			// Passes when mismatches are allowed or the IDs are equal; e.g. project 12 with route
			// project 12 continues, route project 13 throws unless allowProjectMismatch is set.
			// Routes handled earlier in the loop are already stored.
			if (!(allowProjectMismatch || project.getId() == projectID)) {
				throw new WrongProjectException("trying to import a zip in the wrong project");
			}
			// A lambda can only capture effectively final locals, so this mutable holder carries
			// the "route was recreated" flag from the lookup into the item loop below.
			final AtomicBoolean recreated = new AtomicBoolean(false);
			// The route lookup, all its items and the final route merge run inside this one
			// callback with the configuration DAO of the project's realm.
			DAOs.consumeWith(ConfigurationDAO.class, project.getRealm(), dao -> {
				try {
					final long routeID = Long.parseLong(selectorCompiler.getSingleValue(Selectors.ID, route).getStringValue());

					// Lookup order is: by exported route ID, then by route name within the
					// project, then create a new route.
					RouteEntity routeEntity = dao.getByIdIfExists(RouteEntity.class, routeID).orElse(null);
					
					if (routeEntity == null) {
						//if we cannot find a route by ID, we try to find a route with the provided name,
						//and if we don't find one we create it.
						if (!AppConfig.get().get("routeimport.autocreateroute", true)) {
							logger.error("route entity with id '{}' does not exists in database", routeID);
							return;
						}
						final String routeName = selectorCompiler.getSingleValue(Selectors.NAME, route).getStringValue();
						// Built on the same realm and EntityManager as the outer DAO, so the name
						// lookup sees the same persistence context.
						final RouteDAO rDao = new RouteDAO(dao.getRealm(), dao.getEm());
						routeEntity = rDao.findRoute(project, routeName).orElse(null);
						//if we find a route by its name, this is a recreated one
						if (routeEntity == null) {
							final long creatorID = Long.parseLong(selectorCompiler.getSingleValue(Selectors.CREATOR_ID, route).getStringValue());
							// Falls back to the user with login "guest" when the exported creator
							// ID is unknown; if that also fails the route is created with a null
							// creator.
							SelsavelUser creator = DAOs.with(UserDAO.class, uDao -> {
								SelsavelUser user = uDao.getByIdIfExists(SelsavelUser.class, creatorID).orElse(null);
								if (user == null) {
									user = uDao.getByLogin("guest").orElse(null); //fall back to the guest user
								}
								return user;
							});
							// The creator was loaded through a separate UserDAO call, so it is
							// merged into this DAO before being set on the new route.
							final RouteEntity newRouteEntity = new RouteEntity(project, creator != null ? dao.merge(creator) : null, routeName, selectorCompiler.getSingleValue(Selectors.DESCRIPTION, route).getStringValue());
							dao.inTransaction(em -> em.persist(newRouteEntity));
							routeEntity = newRouteEntity;
						} else {
							// A route found by name instead of by ID means the exported IDs no
							// longer match, so items below are matched by index or asset rather
							// than by item ID.
							recreated.set(true);
						}
					}
					
					final XdmValue items = selectorCompiler.getValue(Selectors.ROUTE_ITEM, route);
					for (final Iterator<XdmItem> iterator1 = items.iterator(); iterator1.hasNext();) {
						final XdmItem item = iterator1.next();
						final XdmItem asset = selectorCompiler.getSingleValue(Selectors.ASSET, item);
						// Every route item must carry an asset element; its absence throws
						// NullPointerException, which is not collected in exList and ends the
						// import.
						Objects.requireNonNull(asset, "item in AE export format does not contain a asset tag");
						final long itemID = Long.parseLong(selectorCompiler.getSingleValue(Selectors.ID, item).getStringValue());
						logger.info("import data for itemID: {}", itemID);
						logger.debug("item found (itemID: {}), damageState: {}", itemID, selectorCompiler.getSingleValue(Selectors.DAMAGE_STATE, item).getStringValue());
						// Reaching this line with differing IDs requires allowProjectMismatch,
						// since the check above would otherwise have thrown; the warning repeats
						// once per item.
						if (project.getId() != projectID) {
							logger.warn("projectID does not match (expected: {} current: {}", project.getId(), projectID);
						}

						// The stored item is looked up by the exported item ID but is ignored in
						// the recreated case, where it is replaced by the index-based lookup.
						RouteItemEntity itemEntity = dao.getByIdIfExists(RouteItemEntity.class, itemID).orElse(null);
						final int index = Integer.parseInt(selectorCompiler.getSingleValue(Selectors.INDEX, item).getStringValue());
						logger.debug("itemID: {}, index: {}", itemID, index);
						// Example with a recreated route holding 3 items: index 1 takes
						// items.get(1); index 3 (not below the size) appends a new item for the
						// asset at position 3 and then sets its index to 3.
						if (recreated.get()) {
							//the route was recreated, so items are looked up by index or asset
							if (index >= routeEntity.getItems().size()) {
								final String assetUrl = selectorCompiler.getSingleValue(Selectors.URL, asset).getStringValue();
								final AssetEntity assetEntity = dao.getAsset(assetUrl).orElse(null);
								Objects.requireNonNull(assetEntity, "assetEntity cannot be null, asset url: " + assetUrl);
								// addItem is given the current item count as the new position and
								// the asset's default name for both name arguments.
								itemEntity = routeEntity.addItem(assetEntity, assetEntity.getDefaultName(), assetEntity.getDefaultName(), routeEntity.getItems().size());
								// A null result is treated as "asset already on this route", so
								// the existing item is found by asset URL; StreamUtils.singleValue
								// is used to collect the single match.
								if (itemEntity == null) {
									itemEntity = routeEntity.getItems().stream().filter(routeItem -> routeItem.getAsset().getUrl().equals(assetUrl)).collect(StreamUtils.singleValue());
									Objects.requireNonNull(itemEntity);
								} else {
									itemEntity.setIndex(index);
								}
							} else {
								// Uses the export index directly as a list position, so it relies
								// on the stored item order matching the exported indexes.
								itemEntity = routeEntity.getItems().get(index);
							}
							Objects.requireNonNull(itemEntity, "recreated itemID " + itemID + " not found");
						} else if (itemEntity == null) {
							// Same switch as for routes: when auto-creation is off, a missing item
							// ends this route's callback here, skipping the remaining items and
							// the route merge below.
							if (!AppConfig.get().get("routeimport.autocreateroute", true)) {
								logger.error("item entity with id '{}' does not exists in database", itemID);
								return;
							}
							final String assetUrl = selectorCompiler.getSingleValue(Selectors.URL, asset).getStringValue();
							final AssetEntity assetEntity = dao.getAsset(assetUrl).orElse(null);
							Objects.requireNonNull(assetEntity, "assetEntity cannot be null, asset url: " + assetUrl);
							itemEntity = routeEntity.addItem(assetEntity, assetEntity.getDefaultName(), assetEntity.getDefaultName(), routeEntity.getItems().size());
							if (itemEntity == null) { //item already exists
								itemEntity = routeEntity.getItems().stream().filter(routeItem -> routeItem.getAsset().getUrl().equals(assetUrl)).collect(StreamUtils.singleValue());
							}
							Objects.requireNonNull(itemEntity, "itemEntity cannot be null");
							// Unlike the recreated branch, the exported index is set on the item
							// both for new and for already existing items.
							itemEntity.setIndex(index);
						}
						// The asset is taken from the stored route item, not from the XML, so
						// media and measurements attach to the asset that item points to in this
						// database.
						final AssetEntity itemAsset = itemEntity.getAsset();
						// The severity state defaults to thresholds; a rating mode of "limits"
						// keeps thresholds, any other rating mode maps the item's damage state
						// through SonotecSeverityState, and a missing rating mode leaves the
						// default.
						DAOs.with(AttributeDAO.class, project.getRealm(), aDao -> aDao.inTransaction(em -> {
							String kpiSeverityState = SonotecSeverityState.THRESHOLDS.getUrl();
							try {
								if (selectorCompiler.getSingleValue(Selectors.RATING_MODE, item) != null) {
									if (selectorCompiler.getSingleValue(Selectors.RATING_MODE, item).getStringValue().equals("limits")) {
										kpiSeverityState = SonotecSeverityState.THRESHOLDS.getUrl();
									} else {
										kpiSeverityState = SonotecSeverityState.getSeverityState(selectorCompiler.getSingleValue(Selectors.DAMAGE_STATE, item).getStringValue()).getUrl();
									}
								}
							} catch (final SaxonApiException | NullPointerException e1) {
								logger.warn("Missing ratingmode for asset {}, setting to thresholds", itemAsset.getUrl());
							}
							aDao.setAttributeValue(itemAsset, project.getProjectConfiguration(), SonotecAttributes.KPI_SEVERITY_STATE, kpiSeverityState);
						}));
						// Asset media are imported in a fixed order: images, voice memos, then
						// text memos; each call reloads the asset and gets or creates its own
						// gallery.
						importImages(asset, itemAsset);
						importVoiceMemos(asset, itemAsset);
						importTextMemos(asset, itemAsset);

						// itemAsset comes from the stored route item, so measurements attach to the
						// asset that item points to in this database.
						importMeasurements(item, itemAsset, itemAsset.getId(), spUsername);
					}
					// Copied to a final local because routeEntity is reassigned above and cannot
					// be captured by the lambda; the merge stores added items and changed indexes.
					final RouteEntity finalRouteEntity = routeEntity;
					dao.inTransaction(em -> em.merge(finalRouteEntity));
				} catch (SaxonApiException e) {
					// Only Saxon errors are collected here so the remaining routes still run; the
					// loop below turns the first one into the thrown ImporterException.
					exList.add(new ImporterException(e));
					logger.error("Error parsing file: ", e);
				}
			});
		}
		//TODO: Error Handling --> how to handle more than one exception
		if (!exList.isEmpty()) {
			// When several routes failed, only the first collected error is passed on; the others
			// are only in the log.
			throw new ImporterException(exList.get(0));
		}
	}

	/**
	 * Accepts any entity with galleries, so it serves both route-item assets and recordings (see
	 * the measurement import). The image gallery is fetched or created and merged in one
	 * transaction, then each image element is handed to addImageToGallery.
	 */
	private void importImages(final XdmItem assetItem, final AbstractWithGalleriesEntity asset) throws SaxonApiException {
		Objects.requireNonNull(assetItem);
		Objects.requireNonNull(asset);
		Objects.requireNonNull(selectorCompiler);

		final MediaGalleryEntity gallery = DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.getInTransaction(em -> {
			// The entity passed in may come from another persistence context, so it is reloaded
			// before its galleries are read or changed.
			final AbstractWithGalleriesEntity reloadedAsset = dao.reload(asset); 
			final MediaGalleryEntity imgGallery = reloadedAsset.getGallery(SonotecMediaKey.IMAGE.getKey()).orElseGet(() -> new MediaGalleryEntity(MediaGalleryType.IMAGE, SonotecMediaKey.IMAGE.getKey(), "Sonaphone LevelMeter images"));
			// A newly built gallery is first attached to the reloaded owner and the owner merged,
			// so the gallery is stored together with its owner before being merged itself.
			if (!imgGallery.isPersistent()) {
				logger.debug("create gallery {}", imgGallery);
				reloadedAsset.addGalery(imgGallery);
				dao.merge(reloadedAsset);
			}
			return dao.merge(imgGallery);
		}));
		// A fixed placeholder handed on as the measurement ID; the add methods use it only in
		// their error log messages.
		final String recordId = "0";
		final XdmValue images = selectorCompiler.getValue(Selectors.ASSET_IMAGE, assetItem);
		for (final Iterator<XdmItem> iterator = images.iterator(); iterator.hasNext();) {
			final XdmItem image = iterator.next();
			
			final String path = selectorCompiler.getSingleValue(Selectors.PATH, image).getStringValue();
			// The path read here is passed as recordPath, but addImageToGallery reads the path
			// again from the image element itself.
			addImageToGallery(gallery, path, recordId, image);
		}
	}
	
	/**
	 * Same flow as importImages, but with the voice memo gallery key, an audio gallery type and
	 * addVoiceMemoToGallery for each memo element.
	 */
	private void importVoiceMemos(final XdmItem assetItem, final AbstractWithGalleriesEntity asset) throws SaxonApiException {
		Objects.requireNonNull(assetItem);
		Objects.requireNonNull(asset);
		Objects.requireNonNull(selectorCompiler);

		final MediaGalleryEntity gallery = DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.getInTransaction(em -> {
			final AbstractWithGalleriesEntity reloadedAsset = dao.reload(asset); 
			final MediaGalleryEntity voiceGallery = reloadedAsset.getGallery(SonotecMediaKey.VOICEMEMO.getKey()).orElseGet(() -> new MediaGalleryEntity(MediaGalleryType.AUDIO, SonotecMediaKey.VOICEMEMO.getKey(), "Sonaphone LevelMeter voice memos"));
			if (!voiceGallery.isPersistent()) {
				logger.debug("create gallery {}", voiceGallery);
				reloadedAsset.addGalery(voiceGallery);
				dao.merge(reloadedAsset);
			}
			return dao.merge(voiceGallery);
		}));
		final String recordId = "0";
		final XdmValue voiceMemos = selectorCompiler.getValue(Selectors.ASSET_VOICEMEMO, assetItem);
		for (final Iterator<XdmItem> iterator = voiceMemos.iterator(); iterator.hasNext();) {
			final XdmItem voiceMemo = iterator.next();

			final String path = selectorCompiler.getSingleValue(Selectors.PATH, voiceMemo).getStringValue();
			addVoiceMemoToGallery(gallery, path, recordId, voiceMemo);
		}
	}

	/**
	 * Same flow as importImages, but with the text note gallery key, a text gallery type and
	 * addTextMemoToGallery for each memo element.
	 */
	private void importTextMemos(final XdmItem assetItem, final AbstractWithGalleriesEntity asset) throws SaxonApiException {
		Objects.requireNonNull(assetItem, "assetItem cannot be null");
		Objects.requireNonNull(asset, "asset cannot be null");
		Objects.requireNonNull(selectorCompiler, "selectorCompiler cannot be null");

		final MediaGalleryEntity gallery = DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.getInTransaction(em -> {
			final AbstractWithGalleriesEntity reloadedAsset = dao.reload(asset); 
			final MediaGalleryEntity textGallery = reloadedAsset.getGallery(SonotecMediaKey.TEXTNOTE.getKey()).orElseGet(() -> new MediaGalleryEntity(MediaGalleryType.TEXT, SonotecMediaKey.TEXTNOTE.getKey(), "Sonaphone LevelMeter text memos"));
			if (!textGallery.isPersistent()) {
				logger.debug("create gallery {}", textGallery);
				reloadedAsset.addGalery(textGallery);
				dao.merge(reloadedAsset);
			}
			return dao.merge(textGallery);
		}));
		final String recordId = "0";
		final XdmValue textMemos = selectorCompiler.getValue(Selectors.ASSET_TEXTMEMO, assetItem);
		for (final Iterator<XdmItem> iterator = textMemos.iterator(); iterator.hasNext();) {
			final XdmItem textMemo = iterator.next();

			final String path = selectorCompiler.getSingleValue(Selectors.PATH, textMemo).getStringValue();
			addTextMemoToGallery(gallery, path, recordId, textMemo);
		}
	}

	/**
	 * Reads one image file from the temp folder and adds it to the gallery in a transaction unless
	 * it is already known, either by its web app ID or by name, media ID and creation date. Saxon
	 * and I/O errors are logged and swallowed, so one bad image does not stop the import; empty
	 * paths or empty files throw IllegalStateException, which is not caught here.
	 */
	private void addImageToGallery(final MediaGalleryEntity gallery, final String recordPath, final String measurementId, final XdmItem imageItem) {
		Objects.requireNonNull(gallery);
		Objects.requireNonNull(recordPath);
		Objects.requireNonNull(measurementId);
		Objects.requireNonNull(imageItem);
		
		//the image path in the export is relative to the zip's temp folder
		try {
			final String mediaFileRaw = selectorCompiler.getSingleValue(Selectors.PATH, imageItem).getStringValue();
			if (mediaFileRaw.isEmpty()) {
				throw new IllegalStateException("image path is empty");
			}
			// Only the last path element becomes the stored name; e.g. "media/img/a.jpg" is read
			// from that full relative path but stored as "a.jpg".
			final String mediaFile = Paths.get(mediaFileRaw).getFileName().toString();
			Objects.requireNonNull(mediaFile, "mediaFile cannot be null");
			logger.info("mediaFile: {}", mediaFile);
			if (tempDir == null) {
				throw new IllegalStateException("tempDir cannot be null");
			}
			logger.info("tempDir: {}", tempDir.getAbsolutePath());
			// The raw relative path is resolved, so a path escaping the temp folder throws
			// IllegalStateException here.
			final Path imagePath = resolveInTempDir(mediaFileRaw);
			logger.info("imagePath: {}", imagePath);
			final byte[] content = Files.readAllBytes(imagePath);
			Objects.requireNonNull(content);
			if (content.length == 0) {
				throw new IllegalStateException("image content does not contain any bytes");
			}
			// Parsing through Long normalises the media ID, so "007" is stored as "7" in the
			// metadata used for duplicate checks.
			final long mediaID = Long.parseLong(selectorCompiler.getSingleValue(Selectors.ID, imageItem).getStringValue());
			final String creationDate = (selectorCompiler.getSingleValue(Selectors.DATE, imageItem).getStringValue());
			
			DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
				try {
					// An exported web app ID means the image may already exist on the server; if a
					// binary entity with that ID exists, nothing is added.
					if (selectorCompiler.getSingleValue(Selectors.WEBAPP_ID, imageItem) != null) {
						final long webAppId = Long.parseLong(selectorCompiler.getSingleValue(Selectors.WEBAPP_ID, imageItem).getStringValue());
						final Optional<BinaryValueEntity> imageEntityOptional = dao.getByIdIfExists(BinaryValueEntity.class, webAppId);
						if (imageEntityOptional.isPresent()) {
							logger.info("skip image file, because it already exists: {}", mediaFile);
							return;
						}
					} else {
						logger.debug("no webAppId found for image: {}", mediaFile);
					}
			
					// The MIME type is fixed for every image regardless of its actual file format.
					final BinaryValueEntity imageEntity = new BinaryValueEntity(content, "image/jpeg").setName(mediaFile);
					imageEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), Long.toString(mediaID));
					imageEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(), creationDate);
					// The duplicate test runs against the gallery as passed in, which was merged
					// in importImages before this transaction.
					final boolean doesntExist = mediaDoesntExistInGallery(gallery, imageEntity);
					logger.info("image doesnt exist yet?: {}", doesntExist);

					if (doesntExist) {
						logger.debug("create image: {}", imageEntity.getName());
						gallery.addMedia(imageEntity);
						dao.merge(gallery);
					}
				} catch (final SaxonApiException e1) {
					logger.error("error importing images", e1);
				}
			}));
		} catch (SaxonApiException | IOException e) {
			logger.error("error reading image {} for measurement {}", imageItem, measurementId, e); //NOSONAR
		}
	}

	/**
	 * Two media count as equal when the name and the media ID and creation date metadata all match
	 * (null equals null); the file content is not compared.
	 */
	@SuppressWarnings("deprecation")
	private boolean itemsEqual(final BinaryValueEntity item1, final BinaryValueEntity item2) {
		if (!Objects.equals(item1.getName(), item2.getName())) {
			return false;
		}
		if (!Objects.equals(item1.getCustomMetaData().get(MediaMetaKey.MediaId.getKey()), item2.getCustomMetaData().get(MediaMetaKey.MediaId.getKey()))) {
			return false;
		}
		if (!Objects.equals(item1.getCustomMetaData().get(MediaMetaKey.CreationDate.getKey()), item2.getCustomMetaData().get(MediaMetaKey.CreationDate.getKey()))) {
			return false;
		}
		return true;
	}

	/**
	 * True for an empty gallery, because noneMatch on an empty stream returns true.
	 */
	private boolean mediaDoesntExistInGallery(final MediaGalleryEntity gallery, final BinaryValueEntity media) {
		return gallery.getItems().stream().noneMatch(item -> itemsEqual(item.getValue(), media));
	}

 	/**
 	 * Same flow as addImageToGallery, except that the media ID and creation date are read inside
 	 * the transaction and the entity is stored as audio/mpeg.
 	 */
 	private void addVoiceMemoToGallery(final MediaGalleryEntity gallery, final String recordPath, final String measurementId, final XdmItem memoItem) {
		Objects.requireNonNull(gallery, "gallery cannot be null");
		Objects.requireNonNull(recordPath, "recordPath cannot be null");
		Objects.requireNonNull(measurementId, "measurementId cannot be null");
		Objects.requireNonNull(memoItem, "imageItem cannot be null");

		//the voice memo path in the export is relative to the zip's temp folder
		try {
			final String mediaFileRaw = selectorCompiler.getSingleValue(Selectors.PATH, memoItem).getStringValue();
			if (mediaFileRaw.isEmpty()) {
				throw new IllegalStateException("voicememo path is empty");
			}
			final String mediaFile = Paths.get(mediaFileRaw).getFileName().toString();
			Objects.requireNonNull(mediaFile, "mediaFile cannot be null");
			logger.info("mediaFile: {}", mediaFile);
			if (tempDir == null) {
				throw new IllegalStateException("tempDir cannot be null");
			}
			logger.info("tempDir: {}", tempDir.getAbsolutePath());
			final Path voiceMemo = resolveInTempDir(mediaFileRaw);
			logger.info("voiceMemo Path: {}", voiceMemo);
			final byte[] content = Files.readAllBytes(voiceMemo);
			Objects.requireNonNull(content);
			if (content.length == 0) {
				throw new IllegalStateException("image content does not contain any bytes");
			}

			DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
				try {
					final long mediaID = Long.parseLong(selectorCompiler.getSingleValue(Selectors.ID, memoItem).getStringValue());
					final String creationDate = selectorCompiler.getSingleValue(Selectors.DATE, memoItem).getStringValue();
					
					if (selectorCompiler.getSingleValue(Selectors.WEBAPP_ID, memoItem) != null) {
						final long webAppId = Long.parseLong(selectorCompiler.getSingleValue(Selectors.WEBAPP_ID, memoItem).getStringValue());
						final Optional<BinaryValueEntity> optVoiceMemoEntity = dao.getByIdIfExists(BinaryValueEntity.class, webAppId);
						if (optVoiceMemoEntity.isPresent()) {
							logger.info("skip voicememo file, because it already exists: {}", mediaFile);
							return;
						}
					} else {
						logger.debug("no webAppId found for voicememo: {}", mediaFile);
					}
					final BinaryValueEntity mediaEntity = new BinaryValueEntity(content, "audio/mpeg").setName(mediaFile);
					mediaEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), Long.toString(mediaID));
					mediaEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(), creationDate);
					if (mediaDoesntExistInGallery(gallery, mediaEntity)) {
						logger.debug("create voicememo: {}", mediaEntity.getName());
						gallery.addMedia(mediaEntity);
						dao.merge(gallery);
					}
				} catch (SaxonApiException e1) {
					logger.error("error importing voice memos", e1);
				}
			}));
		} catch (SaxonApiException | IOException e) {
			logger.error("error reading memo {} for measurement {}", memoItem, measurementId, e); //NOSONAR
		}
	}
	
 	
	/**
	 * Same flow as addImageToGallery with three differences: the extracted file name is also
	 * checked for emptiness, the creation date comes from the CREATION_DATE selector instead of
	 * DATE, and the media ID is stored as the raw string without Long normalisation, so "007"
	 * stays "007".
	 */
	private void addTextMemoToGallery(final MediaGalleryEntity gallery, final String recordPath, final String measurementId, final XdmItem memoItem) {
		Objects.requireNonNull(gallery, "gallery cannot be null");
		Objects.requireNonNull(recordPath, "recordPath cannot be null");
		Objects.requireNonNull(measurementId, "measurementId cannot be null");
		Objects.requireNonNull(memoItem, "imageItem cannot be null");

		//the text memo path in the export is relative to the zip's temp folder
		try {
			final String mediaFileRaw = selectorCompiler.getSingleValue(Selectors.PATH, memoItem).getStringValue();
			if (mediaFileRaw.isEmpty()) {
				throw new IllegalStateException("text memo path is empty");
			}
			final String mediaFile = Paths.get(mediaFileRaw).getFileName().toString();
			Objects.requireNonNull(mediaFile, "mediaFile cannot be null");
			if (mediaFile.isEmpty()) {
				throw new IllegalStateException("textmemo path is empty");
			}
			logger.info("mediaFile: {}", mediaFile);
			if (tempDir == null) {
				throw new IllegalStateException("tempDir cannot be null");
			}
			logger.info("tempDir: {}", tempDir.getAbsolutePath());
			final Path textMemo = resolveInTempDir(mediaFileRaw);
			logger.info("textMemo Path: {}", textMemo);
			final byte[] content = Files.readAllBytes(textMemo);
			Objects.requireNonNull(content);
			if (content.length == 0) {
				throw new IllegalStateException("image content does not contain any bytes");
			}

			DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
				try {
					if (selectorCompiler.getSingleValue(Selectors.WEBAPP_ID, memoItem) != null) {
						final long webAppId = Long.parseLong(selectorCompiler.getSingleValue(Selectors.WEBAPP_ID, memoItem).getStringValue());
						final Optional<BinaryValueEntity> optTextMemoEntity = dao.getByIdIfExists(BinaryValueEntity.class, webAppId);
						if (optTextMemoEntity.isPresent()) {
							logger.info("skip textmemo file, because it already exists: {}", mediaFile);
							return;
						}
					} else {
						logger.debug("no webAppId found for textmemo: {}", mediaFile);
					}

					// Read only after the web app ID check, so a memo skipped as existing never
					// needs a creation date.
					final String creationDate = selectorCompiler.getSingleValue(Selectors.CREATION_DATE, memoItem).getStringValue();
					final BinaryValueEntity mediaEntity = new BinaryValueEntity(content, "text/plain").setName(mediaFile);
					mediaEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(), creationDate);
					mediaEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), selectorCompiler.getSingleValue(Selectors.ID, memoItem).getStringValue());
					if (mediaDoesntExistInGallery(gallery, mediaEntity)) {
						logger.debug("create voicememo: {}", mediaEntity.getName());
						gallery.addMedia(mediaEntity);
						dao.merge(gallery);
					}
				} catch (SaxonApiException e1) {
					logger.error("error when importing textmemos", e1);
				}
			}));
		} catch (SaxonApiException | IOException e) {
			logger.error("error reading memo {} for measurement {}", memoItem, measurementId, e); //NOSONAR
		}
	}

	/**
	 * For each completed measurement of a route item, finds or creates the recording for the asset
	 * at the measurement time, stores its KPIs, imports level-meter data and setup files, attaches
	 * measurement media, stores the color map and may mark the recording as the asset's reference.
	 * assetID is passed separately and only used to build the recording name.
	 */
	private void importMeasurements(final XdmItem routeItem, final AssetEntity assetEntity, final long assetID, final String spUsername) throws SaxonApiException {
		final XdmValue measurements = selectorCompiler.getValue(Selectors.MEASUREMENT, routeItem);
		for (final Iterator<XdmItem> iterator = measurements.iterator(); iterator.hasNext();) {
			final XdmItem measurement = iterator.next();
			logger.debug("measurement found");
			final long measurementID = Long.parseLong(selectorCompiler.getSingleValue(Selectors.ID, measurement).getStringValue());
			final String date = selectorCompiler.getSingleValue(Selectors.DATE, measurement).getStringValue();
			// Boolean.parseBoolean yields false for anything but "true" (ignoring case); the value
			// is read but not used further here.
			final boolean broken = Boolean.parseBoolean(selectorCompiler.getSingleValue(Selectors.BROKEN, measurement).getStringValue());
			// A measurement counts as done when it has no state element or any state other than
			// "undone"; only "undone" is skipped.
			final boolean done = (selectorCompiler.getSingleValue(Selectors.STATE, measurement) == null) || (!selectorCompiler.getSingleValue(Selectors.STATE, measurement).getStringValue().equals("undone"));
			if (!done) {
				logger.info("skip measurement because measurement is undone: {}, date: {}, item: {}", measurementID, date, assetEntity.getUrl());
				continue;
			}
			
			// The measurement time is the key for finding an existing recording, so re-importing
			// the same measurement reuses its recording instead of creating another.
			final OffsetDateTime odt = DateUtils.convert(date);

			// A long plus a String concatenates rather than adds; e.g. assetID 42, date "D" and
			// measurementID 7 give the name "42D7".
			final String measurementName = assetID + date + measurementID;

			final Optional<RecordingMetaDataEntity> optRec = DAOs.with(CustomerProjectDAO.class, project.getRealm(), dao -> dao.getAssetRecording(assetEntity, project, odt));
			// orElseGet only calls appendRecordingToProject when no recording exists, so user
			// name, audio mode and band-pass limits are written only for new recordings.
			final RecordingMetaDataEntity recording = optRec.orElseGet(() -> appendRecordingToProject(measurementName, assetEntity, odt, spUsername, measurement));
			
			logger.debug("import kpis");
			//				<kpi id="DeltaT_Ok" valid="true" error="none" origin="sys">
			//					<value>69999,0</value>
			//				</kpi>
			double t1 = Double.NaN;
			// Both start as NaN so a missing T1 or T2 KPI can be detected: NaN minus any number
			// stays NaN.
			double t2 = Double.NaN;
			for (final XdmSequenceIterator<XdmItem> iterator1 = selectorCompiler.getValue(Selectors.KPI, measurement).iterator(); iterator1.hasNext();) {
				final XdmItem kpi = iterator1.next();

				final String kpiId = selectorCompiler.getSingleValue(Selectors.ID, kpi).getStringValue();
				// The export uses a decimal comma, so "69999,0" becomes "69999.0" and parses to
				// 69999.0; a value with other separators throws NumberFormatException.
				double kpiValue = Double.parseDouble(selectorCompiler.getSingleValue(Selectors.VALUE, kpi).getStringValue().replace(',', '.'));
				logger.info("found kpi: {}, value: {}", kpiId, kpiValue); //NOSONAR wrong warning here
				if (kpiId.equals("T1")) {
					t1 = kpiValue;
				} else if (kpiId.equals("T2")) {
					t2 = kpiValue;
				}
				// Every KPI is stored under its exported ID, including T1 and T2 themselves.
				DBImportUtils.storeValue(project, recording, kpiId, kpiValue);
			}
			// Example: T1 = 70.0 and T2 = 80.5 give -10.5, stored as deltaT 10.5; if either KPI
			// was absent the result is NaN and no deltaT is stored.
			final double deltaT = t1 - t2;
			if (!Double.isNaN(deltaT)) {
				DBImportUtils.storeValue(project, recording, "deltaT", Math.abs(deltaT));
			}

			logger.debug("import lm-data");
			final XdmItem lmData = selectorCompiler.getSingleValue(Selectors.MEASUREMENT_LM_DATA, measurement);
			// Measurements without level-meter data skip straight to the media and color map
			// steps.
			if (lmData != null) {
				for (final XdmSequenceIterator<XdmItem> iterator2 = selectorCompiler.getValue(Selectors.MEASUREMENT_LM_XML, lmData).iterator(); iterator2.hasNext();) {
					final XdmItem xmlFile = iterator2.next();

					final String path = selectorCompiler.getSingleValue(Selectors.PATH, xmlFile).getStringValue();
					logger.debug("xml file found: {}", path);

					// File kind is chosen only by the path suffix; anything other than a data
					// description or setup file is logged and ignored.
					if (path.endsWith("datadescription.xml")) {
						logger.debug("datadescription.xml found");
						final DataDescriptionParser dataDescriptionParser = new DataDescriptionParser();
						try {
							// A missing file is only logged, but the checks below then throw
							// IllegalStateException when the parser holds no measurement items,
							// ending the whole import.
							dataDescriptionParser.importDataDescriptionXml(resolveInTempDir(path).toFile());

						} catch(final FileNotFoundException e) {
							logger.warn("Cannot parse datadescription.xml, because datadescription.xml does not exists");
							logger.warn("Cannot parse datadescription.xml, because datadescription.xml does not exists", e);
						} 

						Objects.requireNonNull(dataDescriptionParser.getMeasurement());

						if (dataDescriptionParser.getMeasurement().listItems().isEmpty()) {
							logger.warn("datadescription.xml does not contain any item");
							throw new IllegalStateException("datadescription.xml does not contain any item");
						}
						for (final Item item : dataDescriptionParser.getMeasurement().listItems()) {
							logger.debug("import datadescription.xml item");
							// An item without blocks throws, while an item of unknown type only
							// skips its blocks.
							if (item.listBlocks().isEmpty()) {
								throw new IllegalStateException("item in datadescription.xml does not contain any block");
							}
							for (final Block block : item.listBlocks()) {
								final String blockId = block.getId();
								final Optional<ItemType> optType = item.getOptionalType();
								
								if (optType.isEmpty()) {
									logger.warn("unknown datadescription.xml item type: {}", item.getFullType());
									continue;
								}
	
								logger.debug("import block: {}", blockId);
								
								// The data file name is the block ID plus the extension of the
								// item's type, and it is looked up next to the description file;
								// e.g. "lm/7/datadescription.xml" with block "b1" leads to
								// "lm/7/b1" plus that extension.
								final String fileName = blockId + optType.get().getFileExtension();
							
								final File inputFile = resolveInTempDir(Paths.get(path).resolveSibling(fileName).toString()).toFile();
								// Only this block is skipped when its data file is absent; the
								// other blocks and the later steps still run.
								if (!inputFile.exists()) {
									logger.error("file does not exist {}!", inputFile.getAbsolutePath());
									// Only this block is skipped; the remaining blocks and steps
									// of this measurement still run.
									continue;
								}
								
								// Both the stream and the attribute DAO are closed when this block
								// finishes, including when a step inside throws.
								try (final FileInputStream fis = new FileInputStream(inputFile);
										final AttributeDAO dao = new AttributeDAO(project.getRealm())) {
							
									logger.debug("read data file: {}", inputFile.getAbsolutePath());

									byte[] fileContent = FileTools.readStreamToBytes(fis);
									// Samples are converted to a byte array of doubles,
									// little-endian input; the one exception is the INT16 item
									// named "Signal:Audio:Ch1", whose bytes are stored unchanged.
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
										// An unknown sample type is caught by the catch below, so
										// only this block is logged as failed.
										throw new IllegalStateException("unknown sample type: " + item.getSampleType());
									}
		
									// Uses the block file name as entity name and the block ID as
									// media ID, with the recording's date as creation date.
									final BinaryValueEntity valueEntity = new BinaryValueEntity(fileContent, optType.get().getMimeType()).setName(fileName);
									valueEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), blockId);
									valueEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(), recording.getRecordingDateTime().toString());
		
									// The entity is persisted and linked to the recording through
									// the type's attribute in one transaction, followed by the
									// block and item description attributes.
									dao.inTransaction(em -> {
										dao.getEm().persist(valueEntity);
										dao.setAttributeValue(recording, project.getProjectConfiguration(), optType.get().getAttr(), valueEntity);
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), Attributes.CoreAttribute.SampleCount, block.getLength());	
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), Attributes.CoreAttribute.SampleSize, item.getSampleDimension());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.BLOCK_START, block.getStart());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.BLOCK_LENGTH, block.getLength());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.ITEM_NAME, item.getName());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.ITEM_CHANNEL, item.getChannel());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.ITEM_TYPE, item.getType());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.ITEM_SUBTYPE, item.getSubType());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.ITEM_SAMPLE_TYPE, item.getSampleType());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.ITEM_SAMPLE_TIME, item.getSampleTime());
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.ITEM_SAMPLE_DIMENSION, item.getSampleDimension());
		
										// The four measurement properties are optional: if any is
										// missing or unparsable none of the four is written, while
										// the rest of this transaction continues.
										try {
											final double p1 = Double.parseDouble(selectorCompiler.getSingleValue(Selectors.MEASUREMENT_PROPERTIES_P1, measurement).getStringValue());
											final double p2 = Double.parseDouble(selectorCompiler.getSingleValue(Selectors.MEASUREMENT_PROPERTIES_P2, measurement).getStringValue());
											final double e1 = Double.parseDouble(selectorCompiler.getSingleValue(Selectors.MEASUREMENT_PROPERTIES_E1, measurement).getStringValue());
											final double e2 = Double.parseDouble(selectorCompiler.getSingleValue(Selectors.MEASUREMENT_PROPERTIES_E2, measurement).getStringValue());
			
											dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.TKAP_P1, p1);
											dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.TKAP_P2, p2);
											dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.TKAP_E1, e1);
											dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.TKAP_E2, e2);
										} catch(final Exception e) {
											logger.debug("Could not parse p1, p1, e1 or e2");
										}
		
										// The duration is sample time times block length; e.g. a
										// sample time of 0.0001 and 48000 samples give 4.8.
										dao.setAttributeValue(valueEntity, project.getProjectConfiguration(), SonotecAttributes.DURATION, item.getSampleTime() * block.getLength());
									});
								} catch(final Exception e) {
									logger.error("error storing data for file: " + inputFile.getAbsolutePath(), e);
								}
							}
						}
					} else if(path.endsWith("setup.xml")) {
						logger.debug("setup.xml found");
						final SetupXmlParser setupXmlParser = new SetupXmlParser();

						try {
							// As with the data description, a missing file is only logged; the
							// empty channel list then causes the exception below.
							setupXmlParser.importSetupXml(resolveInTempDir(path).toFile());
						} catch(final FileNotFoundException e) {
							logger.warn("Cannot parse setup.xml, because setup.xml does not exists", e);
						}

						// Zero channels end the import with IllegalStateException.
						final int channelCount = setupXmlParser.listChannels().size();
						if (channelCount == 0) {
							throw new IllegalStateException("channelCount cannot be 0");
						}

						Objects.requireNonNull(recording);
						DAOs.consumeWith(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.CHANNELS, channelCount)));

						// Each channel runs its own transaction and writes the same set of
						// recording attributes.
						for (final Channel channel: setupXmlParser.listChannels()) {
							logger.debug("channel found: {}", channel.getName());
							DAOs.consumeWith(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.CHANNEL_GAIN, channel.getGain());
								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.CHANNEL_SAMPLERATE, channel.getSampleRate());

								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.SENSOR_ID, channel.getSensor().getId());
								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.SENSOR_MANUFACTURER, channel.getSensor().getManufacturer());	
								// A sensor model not known to SonotecSensor is stored as an empty
								// string instead of failing.
								final String sensorUrl = SonotecSensor.fromModelName(channel.getSensor().getModel()).map(SonotecSensor::getUrl).orElse("");
								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.SENSOR_MODEL, sensorUrl);
								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.SENSOR_SERIAL_NUMBER, channel.getSensor().getSerialNumber());
								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.SENSOR_SENSITIVITY_VALUE, channel.getSensor().getSensitivityValue());
								dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.SENSOR_SENSITIVITY_UNIT, channel.getSensor().getSensitivityUnit());
							}));
						}
					} else {
						logger.warn("unknown xml file found in assetexpert export: {}", path);
					}
				}
			}

			logger.info("import images, text memos and voice memos which belongs to recording");
			// The recording is merged into this DAO's context first and then treated like an
			// asset: images, text memos and voice memos from the measurement element go into the
			// recording's own galleries.
			DAOs.consumeWith(ConfigurationDAO.class, project.getRealm(), dao -> {
				try {
					final RecordingMetaDataEntity mergedRecording = dao.merge(recording); 
					importImages(measurement, mergedRecording);
					importTextMemos(measurement, mergedRecording);
					importVoiceMemos(measurement, mergedRecording);
				} catch (final SaxonApiException e1) {
					e1.printStackTrace();
				}
			});
			
			logger.info("import color map");
//					<colormap>
//					<colornode position="1.0" color="#ff4fde00"/>
//					<colornode position="0.6296296431905982" color="#ffd8a212"/>						
//					<colornode position="0.018518452812127262" color="#ff4800f8"/>
//					<gradienttype>linear</gradienttype>
//					<repeatedusage>true</repeatedusage>
//				</colormap>

			final XdmItem colorMap = selectorCompiler.getSingleValue(Selectors.MEASUREMENT_COLORMAP, measurement);
			// Builds a JSON array of objects with a numeric position and the color string, e.g.
			// [{"position":0.5,"color":"#ff000000"}], stored as one attribute; the node order
			// follows the XML.
			if (colorMap != null) {
				final JsonArray jsonArray = new JsonArray();
				for (final XdmSequenceIterator<XdmItem> iterator2 = selectorCompiler.getValue(Selectors.MEASUREMENT_COLORMAP_COLORNODE, colorMap).iterator(); iterator2.hasNext();) {
					final XdmItem colorNode = iterator2.next();

					final double position = Double.parseDouble(selectorCompiler.getSingleValue(Selectors.COLORNODE_POSTION, colorNode).getStringValue());
					final String color = (selectorCompiler.getSingleValue(Selectors.COLORNODE_COLOR, colorNode).getStringValue());
					final JsonObject json = new JsonObject();
					json.addProperty("position", position);
					json.addProperty("color", color);
					jsonArray.add(json);
				}
				DAOs.with(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
					dao.setAttributeValue(recording, project.getProjectConfiguration(), SonotecAttributes.COLORMAP_JSON, jsonArray.toString());
				}));
			} else {
				logger.warn("no color map exists for this measurement: {}", measurementID);
			}
			// The service is taken from the Spring context because this class is created directly
			// and not injected.
			final SonotecRecordingService recordingService = SpringContext.getBean(SonotecRecordingService.class);
			final int numRecordings = recordingService.getRecordingsForAsset(assetEntity).size();

			// When the service reports exactly one recording for the asset, the recording handled
			// here becomes the asset's reference recording.
			if (numRecordings == 1) {
				recordingService.setReferenceRecordingForAsset(assetEntity, recording, project);
			}
		}
	}

	/**
	 * Joins the relative path to the absolute, normalized temp folder and normalizes again so ".."
	 * steps are applied before the check. Example with base "/work/imp": "media/a.jpg" gives
	 * "/work/imp/media/a.jpg", while "../x.jpg" gives "/work/x.jpg" and is rejected.
	 */
	private Path resolveInTempDir(final String relativePath) {
		final Path base = tempDir.toPath().toAbsolutePath().normalize();
		final Path resolved = Paths.get(base.toString(), relativePath).normalize();
		// Path.startsWith compares whole name elements, so "/work/imp2" does not count as inside
		// "/work/imp".
		if (!resolved.startsWith(base)) {
			throw new IllegalStateException("path is outside of the import folder: " + relativePath);
		}
		return resolved;
	}

	/**
	 * Parses routes.xml into a Saxon tree and, as a side effect, replaces selectorCompiler with
	 * one bound to this document and processor; every selector call elsewhere depends on this
	 * having run.
	 */
	private XdmNode getXMLRootNode(File xmlFile) throws ImporterException, SaxonApiException {
		if(!xmlFile.exists()) {
			throw new ImporterException("zip does not contains a routes.xml file, maybe it's not a zip from AssetExpert?");
		}
		final SAXSource source;
		try {
			//external entities and DTDs are not resolved
			final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// These three parser features switch off external general entities, external parameter
			// entities and loading of external DTDs, so the file is read without fetching other
			// resources.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The system ID is the file URI, which Saxon reports as the document's base URI in the
			// debug log of checkXML.
			source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(xmlFile.toURI().toString()));
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup errors are wrapped as SaxonApiException so importFromTempDir reports
			// them as ZipParseException like other XML failures.
			throw new SaxonApiException(e);
		}
		// A Processor created with false uses no licensed Saxon features.
		final Processor processor = new Processor(false);
		final DocumentBuilder saxBuilder = processor.newDocumentBuilder();
		// Line numbering keeps source line information on the built nodes.
		saxBuilder.setLineNumbering(true);
		final XdmNode doc = saxBuilder.build(source);
		selectorCompiler = new XmlSelectorCompiler(doc, processor);

		return doc;
	}

	/**
	 * Creates a recording for the asset at the given time, adds it to the merged project, saves it
	 * and publishes a RecordingCreated event. Afterwards it writes the importing user name and,
	 * when the measurement has a known audio mode, that mode and its band-pass limits.
	 */
	private RecordingMetaDataEntity appendRecordingToProject(final String measurementName, final AssetEntity recAsset, final OffsetDateTime dateTime, final String spUsername, final XdmItem measurement) {
		Objects.requireNonNull(measurementName);
		// The project is merged once up front so the recording is added to a managed project
		// instance.
		final CustomerProject mergedProject = DAOs.with(CustomerProjectDAO.class, project.getRealm(), dao -> dao.merge(project));
		// Read before any database change so a missing or unreadable audio mode simply yields an
		// empty Optional.
		final Optional<String> optAudioModeUrl = getOptionalString(Selectors.AUDIOMODE, measurement);
		final RecordingMetaDataEntity rmdEntity = new RecordingMetaDataEntity(dateTime, recAsset);
		rmdEntity.setName(measurementName);
		
		//add recording
		final Boolean result = DAOs.with(CustomerProjectDAO.class, project.getRealm(), dao -> dao.getInTransaction(em -> {
			// Returns true once the lambda runs; only then are the save and event below done.
			mergedProject.addRecordingMeta(rmdEntity);
			return true;
		}));
		if (Boolean.TRUE.equals(result)) {
			// The save is done in a separate DAO call after the project transaction, and the event
			// is published for the recording's project.
			DAOs.consumeWith(CustomerProjectDAO.class, project.getRealm(), dao -> dao.save(rmdEntity));
			
			Events.publishEntityEvent(GlobalMessage.InfoMsgType.RecordingCreated, rmdEntity.getProject(), rmdEntity);
		}
			
		DAOs.consumeWith(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction( em -> {
			// A null user name leaves the attribute unset instead of storing null.
			if (spUsername != null) {
				dao.setAttributeValue(rmdEntity, project.getProjectConfiguration(), SonotecAttributes.MEASUREMENT_USERNAME, spUsername);
			}					
		}));

		
		//set default sonotec audiomode
		if (optAudioModeUrl.isPresent()) {
			// An audio mode key that SonotecAudioMode does not know skips both the audio mode
			// attribute and the band-pass limits.
			final Optional<SonotecAudioMode> optAudioMode = SonotecAudioMode.fromXmlKey(optAudioModeUrl.get());
			if (optAudioMode.isPresent()) {
				DAOs.consumeWith(AttributeDAO.class, project.getRealm(), dao -> dao.inTransaction( em -> {
					dao.setAttributeValue(rmdEntity, project.getProjectConfiguration(), SonotecAttributes.AUDIO_MODE, optAudioMode.get().getUrl());
				}));
				
				//import audioMode bandPass limits
				logger.debug("import bandPassLimits");
				final ArrayList<String> bandpassLimits = new ArrayList<>();
				try {
					// Each band-pass element's string value is taken as is, in document order.
					for (final XdmSequenceIterator<XdmItem> iterator = selectorCompiler.getValue(Selectors.BANDPASSLIMITS, measurement).iterator(); iterator.hasNext(); ) {
						final XdmItem frequency = iterator.next();
						final String bandpassLimit = frequency.getStringValue();
						logger.info("found bandPassLimit: {}", bandpassLimit); //NOSONAR wrong warning here
						bandpassLimits.add(bandpassLimit);
					}
					
					// Runs only after all limits were read; a Saxon error while reading logs the
					// message and stores no limits at all.
					BandPassUtils.saveBandPassLimits(rmdEntity, project, optAudioMode.get(), bandpassLimits);
				} catch (final SaxonApiException e) {
					logger.error(e.toString());
				}
			}
		}
		
		return rmdEntity;
	}

	/**
	 * Turns a missing node or a Saxon error into an empty Optional, so callers need no exception
	 * handling; errors are only logged without details.
	 */
	private Optional<String> getOptionalString(final Selectors selector, final XdmItem item) {
		try {
			return Optional.ofNullable(selectorCompiler.getSingleValue(selector, item)).map(XdmItem::getStringValue);
		} catch (SaxonApiException e) {
			logger.error("could not read xml item");
			return Optional.empty();
		}
	}
}
