/*
 * Builds an XmlSelectorCompiler for one XML file on disk. The file is checked for existence, then
 * parsed through the SAX reader that secureSource configures into a Saxon tree with line numbering
 * on. That tree is handed to the compiler together with the same Processor, so later XPath
 * compilation and evaluation share one configuration with the document.
 */
package de.selsavel.sonotec.zipimport.importer.selectors;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SelectorCompilerFactory {

  /**
   * Not instantiable; only the static factory method is used.
   */
  private SelectorCompilerFactory() {
  }

  public static XmlSelectorCompiler createSelectorCompiler(File xmlFile)
      throws SaxonApiException, FileNotFoundException {
    if (!xmlFile.exists()) {
      throw new FileNotFoundException("xml file does not exist: " + xmlFile.getAbsolutePath());
    }
    // The false argument requests an unlicensed Processor, so only the open-source Saxon feature
    // set is used.
    Processor processor = new Processor(false);
    DocumentBuilder saxBuilder = processor.newDocumentBuilder();
    // Keeps source line numbers on the built nodes, so they stay available when a node is reported
    // later.
    saxBuilder.setLineNumbering(true);
    XdmNode doc = saxBuilder.build(secureSource(xmlFile));
    return new XmlSelectorCompiler(doc, processor);
  }

  // Parses without resolving external entities or loading external DTDs.
  private static Source secureSource(File xmlFile) throws SaxonApiException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // Passing the file URI as system id lets the reader open the file itself and resolve
      // relative references against its location.
      return new SAXSource(reader, new InputSource(xmlFile.toURI().toString()));
    } catch (ParserConfigurationException | SAXException e) {
      // Wrapping parser setup failures lets callers handle a single SaxonApiException type for
      // both setup and parsing.
      throw new SaxonApiException(e);
    }
  }
}
