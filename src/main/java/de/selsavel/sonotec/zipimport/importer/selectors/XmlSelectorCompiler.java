/*
 * Evaluates XPath against one parsed document, compiling each Selectors constant once with the
 * document's Processor and caching the loaded selector by constant. Each evaluation first sets the
 * context item, either the document or a caller-given node, then returns the full sequence or a
 * single item. getValueFromXpath compiles its string anew on every call, outside the cache.
 */
package de.selsavel.sonotec.zipimport.importer.selectors;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSelectorCompiler {

  private static final Logger logger = LoggerFactory.getLogger(XmlSelectorCompiler.class);

  /**
   * A plain HashMap, and each cached selector keeps its last context item, so an instance must not
   * be used from several threads at once.
   */
  private final Map<Enum<?>, XPathSelector> selectors = new HashMap<>();

  private final XdmNode doc;
  private final Processor processor;

  public XmlSelectorCompiler(XdmNode doc, Processor processor) {
    this.doc = doc;
    this.processor = processor;
  }

  private XPathSelector getSelector(Selectors path) {
    if (!selectors.containsKey(path)) {
      try {
        XPathSelector selector = processor.newXPathCompiler().compile(path.getXpath()).load();
        selectors.put(path, selector);
      } catch (SaxonApiException e) {
        // Nothing is cached on failure, so the lookup below returns null and compilation is
        // retried on the next call.
        logger.error("cant compile xpath selector", e);
      }
    }

    return selectors.get(path);
  }

  public XdmValue getValue(Selectors selector) throws SaxonApiException {
    return getValue(selector, doc);
  }

  public XdmValue getValue(Selectors selector, XdmItem parent) throws SaxonApiException {
    XPathSelector s = getSelector(selector);
    // Required on every call because the cached selector otherwise keeps the context from its
    // previous use.
    s.setContextItem(parent);
    return s.evaluate();
  }

  public XdmItem getSingleValue(Selectors selector) throws SaxonApiException {
    return getSingleValue(selector, doc);
  }

  public XdmItem getSingleValue(Selectors selector, XdmItem parent) throws SaxonApiException {
    XPathSelector s = getSelector(selector);
    s.setContextItem(parent);
    // Returns the first item, or null when the expression selects nothing.
    return s.evaluateSingle();
  }

  private XPathSelector buildSelector(String xpath) throws SaxonApiException {
    // Same compile-and-load steps as getSelector, but the result is not cached.
    return processor.newXPathCompiler().compile(xpath).load();
  }

  public XdmValue getValueFromXpath(String xpath) throws SaxonApiException {
    XPathSelector s = buildSelector(xpath);
    s.setContextItem(doc);
    return s.evaluate();
  }
}
