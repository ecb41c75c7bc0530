/*
 * Reads a setup XML file into Channel objects, each carrying a Sensor built from the channel's
 * sensor node and that node's description and sensitivity children. Nodes are located through an
 * XmlSelectorCompiler, with each channel node used as the context for its attributes.
 * importSetupXml appends to a list owned by the parser, and listChannels returns that same list,
 * so results are read after importing.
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

public class SetupXmlParser {
    private static final Logger logger   = LoggerFactory.getLogger(SetupXmlParser.class);

    /**
     * Accumulates across calls: importing twice appends channels again, and a failure partway
     * leaves the channels added before it.
     */
    private final List<Channel> channels = new ArrayList<>();

    public SetupXmlParser() {
    }

    /**
     * Returns true after all channels are added, and false when the selector layer throws
     * SaxonApiException, logged as a warning. A missing file throws FileNotFoundException; missing
     * sensor, description or sensitivity nodes throw NullPointerException; bad numbers throw
     * NumberFormatException.
     */
    public boolean importSetupXml(File setupXMLFile) throws FileNotFoundException {
        Objects.requireNonNull(setupXMLFile);

        if (!setupXMLFile.exists()) {
            throw new FileNotFoundException("setup.xml file not found: " + setupXMLFile.getAbsolutePath());
        }

        try {
            XmlSelectorCompiler sc = SelectorCompilerFactory.createSelectorCompiler(setupXMLFile);

            // Channel nodes are selected from the whole document; each one then becomes the
            // context for the reads below it.
            for (XdmSequenceIterator<XdmItem> i = sc.getValue(Selectors.SETUP_CHANNELS).iterator(); i.hasNext();) {
                XdmItem ithItem = i.next();
                String id = sc.getSingleValue(Selectors.ATTRIBUTE_ID, ithItem).getStringValue();
                String name = sc.getSingleValue(Selectors.ATTRIBUTE_NAME, ithItem).getStringValue();
                String category = sc.getSingleValue(Selectors.ATTRIBUTE_CATEGORY, ithItem).getStringValue();
                // Parsed as int here, and a value of 0 or below later makes the Channel
                // constructor throw IllegalArgumentException.
                int sampleRate = Integer.parseInt(sc.getSingleValue(Selectors.ATTRIBUTE_SAMPLERATE, ithItem).getStringValue());
                String gain = sc.getSingleValue(Selectors.ATTRIBUTE_GAIN, ithItem).getStringValue();

                // Sensor node is required; its message names the missing part.
                XdmItem sensorItem = sc.getSingleValue(Selectors.SENSOR, ithItem);
                Objects.requireNonNull(sensorItem, "sensorItem is null");

                String sId = sc.getSingleValue(Selectors.ATTRIBUTE_ID, sensorItem).getStringValue();
                String sType = sc.getSingleValue(Selectors.ATTRIBUTE_TYPE, sensorItem).getStringValue();
                XdmItem descriptionItem = sc.getSingleValue(Selectors.DESCRIPTION, sensorItem);
                Objects.requireNonNull(descriptionItem, "sensor description cannot be null");
                // Description and sensitivity are both looked up as children of the sensor node,
                // not of the channel.
                XdmItem sensitivityItem = sc.getSingleValue(Selectors.SENSITIVITY, sensorItem);
                Objects.requireNonNull(sensitivityItem, "sensor sensitivity cannot be null");

                String sManufacturer = sc.getSingleValue(Selectors.ATTRIBUTE_MANUFACTURER, descriptionItem).getStringValue();
                String sModel = sc.getSingleValue(Selectors.ATTRIBUTE_MODEL, descriptionItem).getStringValue();
                String sSN = sc.getSingleValue(Selectors.ATTRIBUTE_SERIALNUMBER, descriptionItem).getStringValue();

                // The sensitivity is parsed as a double, e.g. "10.2" becomes 10.2, and kept apart
                // from its unit string.
                double sensitivityValue = Double.parseDouble(sc.getSingleValue(Selectors.ATTRIBUTE_VALUE, sensitivityItem).getStringValue());
                String sensitivityUnit = sc.getSingleValue(Selectors.ATTRIBUTE_UNIT, sensitivityItem).getStringValue();

                // The Sensor is built first because the Channel constructor needs a non-null
                // sensor.
                Sensor sensor = new Sensor(sId, sType, sManufacturer, sModel, sSN, sensitivityValue, sensitivityUnit);

                Channel channel = new Channel(id, name, category, sampleRate, gain, sensor);
                channels.add(channel);
            }

            return true;
        } catch (SaxonApiException e) {
            logger.warn("SaxonApiException", e);
            return false;
        }
    }

    public List<Channel> listChannels() {
        return channels;
    }
}
