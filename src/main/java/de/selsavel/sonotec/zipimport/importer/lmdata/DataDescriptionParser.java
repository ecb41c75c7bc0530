/*
 * Reads a data-description XML file into a Measurement tree: a root with version, start date,
 * duration and base time, holding Items that each hold Blocks. Nodes are located through an
 * XmlSelectorCompiler from SelectorCompilerFactory, queried with Selectors constants either
 * globally or relative to a context node. importDataDescriptionXml must run and return true before
 * getMeasurement returns a result; before that it returns null.
 */
package de.selsavel.sonotec.zipimport.importer.lmdata;

import de.selsavel.sonotec.zipimport.importer.selectors.SelectorCompilerFactory;
import de.selsavel.sonotec.zipimport.importer.selectors.Selectors;
import de.selsavel.sonotec.zipimport.importer.selectors.XmlSelectorCompiler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmSequenceIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataDescriptionParser {
    private static final Logger logger              = LoggerFactory.getLogger(DataDescriptionParser.class);

    /**
     * Result of the last successful import; null until one succeeds, and left unchanged when an
     * import stops early, because it is assigned only after every item has parsed.
     */
    private Measurement         measurement;

    /**
     * Returns true once the Measurement is stored, and false when the selector layer throws
     * SaxonApiException, which is logged as a warning. Other failures propagate: a missing file
     * throws FileNotFoundException, a null root, type or sampling node throws
     * NullPointerException, and unparsable numbers throw NumberFormatException.
     */
    public boolean importDataDescriptionXml(File dataDescriptionXMLFile) throws FileNotFoundException {
        Objects.requireNonNull(dataDescriptionXMLFile);

        // Reports a missing path, with its absolute form, before any XML work is attempted.
        if (!dataDescriptionXMLFile.exists()) {
            throw new FileNotFoundException("datadescription.xml file not found: " + dataDescriptionXMLFile.getAbsolutePath());
        }

        try {
            XmlSelectorCompiler sc = SelectorCompilerFactory.createSelectorCompiler(dataDescriptionXMLFile);

            // The measurements root is looked up once and then serves as the context node for the
            // header attributes and the item search.
            XdmItem root = sc.getSingleValue(Selectors.DATADESC_MEASUREMENTS);
            Objects.requireNonNull(root);

            // Version must be an integer string, so "3" gives 3 while "3.0" throws
            // NumberFormatException; the start date is kept as raw text.
            int version = Integer.parseInt(sc.getSingleValue(Selectors.ATTRIBUTE_VERSION, root).getStringValue());
            String startDate = sc.getSingleValue(Selectors.ATTRIBUTE_START, root).getStringValue();
            double duration = Double.parseDouble(sc.getSingleValue(Selectors.ATTRIBUTE_DURATION, root).getStringValue());
            double baseTime = Double.parseDouble(sc.getSingleValue(Selectors.ATTRIBUTE_BASETIME, root).getStringValue());

            List<Item> items = new ArrayList<>();
            // Items are appended in the order the iterator yields them, so the list follows that
            // sequence.
            for (XdmSequenceIterator<XdmItem> i = sc.getValue(Selectors.DATA_ITEM, root).iterator(); i.hasNext();) {
                XdmItem ithItem = i.next();
                String name = sc.getSingleValue(Selectors.ATTRIBUTE_NAME, ithItem).getStringValue();
                String channel = sc.getSingleValue(Selectors.ATTRIBUTE_CHANNEL, ithItem).getStringValue();

                // Type and sampling child nodes are required; a null stops the whole import
                // instead of building a partial Item.
                XdmItem type = sc.getSingleValue(Selectors.ITEM_TYPE_INFO, ithItem);
                Objects.requireNonNull(type);
                XdmItem sampling = sc.getSingleValue(Selectors.ITEM_SAMPLING_INFO, ithItem);
                Objects.requireNonNull(sampling);

                String typeValue = sc.getSingleValue(Selectors.ATTRIBUTE_TYPE, type).getStringValue();
                String subType = sc.getSingleValue(Selectors.ATTRIBUTE_SUBTYPE, type).getStringValue();
                String sampleType = sc.getSingleValue(Selectors.ATTRIBUTE_SAMPLETYPE, sampling).getStringValue();
                double sampleTime =
                        Double.parseDouble(sc.getSingleValue(Selectors.ATTRIBUTE_SAMPLETIME, sampling).getStringValue());
                int sampleDimension =
                        Integer.parseInt(sc.getSingleValue(Selectors.ATTRIBUTE_SAMPLEDIMENSION, sampling).getStringValue());

                // A fresh block list per item; an item with no block nodes gets an empty list, not
                // null.
                List<Block> blocks = new ArrayList<>();
                for (XdmSequenceIterator<XdmItem> j = sc.getValue(Selectors.ITEM_BLOCK, ithItem).iterator(); j.hasNext();) {
                    XdmItem jthItem = j.next();
                    String id = sc.getSingleValue(Selectors.ATTRIBUTE_ID, jthItem).getStringValue();
                    // Start and length are parsed as int, so start="0" length="1024" yields
                    // Block(id, 0, 1024).
                    int start = Integer.parseInt(sc.getSingleValue(Selectors.ATTRIBUTE_START, jthItem).getStringValue());
                    int length = Integer.parseInt(sc.getSingleValue(Selectors.ATTRIBUTE_LENGTH, jthItem).getStringValue());

                    Block block = new Block(id, start, length);
                    blocks.add(block);
                }

                Item item = new Item(name, channel, typeValue, subType, sampleType, sampleTime, sampleDimension, blocks);
                items.add(item);
            }

            // The Measurement is built only after every item parsed, so a failure partway keeps
            // the earlier result.
            measurement = new Measurement(version, startDate, duration, baseTime, items);

            return true;
        } catch (SaxonApiException e) {
            logger.warn("SaxonApiException", e);
            return false;
        }
    }

    public Measurement getMeasurement() {
        return measurement;
    }
}
