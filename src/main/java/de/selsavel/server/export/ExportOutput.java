/*
 * Builds a DOM document in memory with a stack of open elements whose top is the current node;
 * output, addAttribute and startNode work on the top and finalizeNode pops it. outputFile writes
 * each file at once, while write serializes the tree as it stands, so it comes after all nodes are
 * written.
 */
package de.selsavel.server.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an export into a folder: an XML document built node by node, and media files beside it
 * whose paths, relative to the folder, go into the document. Values are written with
 * String.valueOf; null is written as an empty element or attribute.
 */
public class ExportOutput {

	private final Path folder;
	private final Document document;
	/**
	 * Never empty: the root is pushed first and stays at the bottom, which finalizeNode guards.
	 */
	private final Deque<Element> open = new ArrayDeque<>();

	/** Starts a document whose root element has the given name. */
	public ExportOutput(Path folder, String rootName) {
		this.folder = folder;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		open.push((Element) document.appendChild(document.createElement(rootName)));
	}

	/** Adds an element with the value as text to the current node. */
	public void output(String name, Object value) {
		Element element = document.createElement(name);
		element.setTextContent(text(value));
		// The element goes under the current node without becoming it, so later calls stay at the
		// same level.
		open.peek().appendChild(element);
	}

	/** Adds an element to the current node and makes it the current node. */
	public void startNode(String name) {
		open.push((Element) open.peek().appendChild(document.createElement(name)));
	}

	/** Closes the current node; its parent becomes the current node again. */
	public void finalizeNode() {
		// Size 1 means only the root is open; popping it would leave no current node for later
		// calls.
		if (open.size() == 1) {
			throw new IllegalStateException("no node is open");
		}
		open.pop();
	}

	public void addAttribute(String name, Object value) {
		open.peek().setAttribute(name, text(value));
	}

	/**
	 * Writes the bytes to path/fileName in the folder and outputs that relative path as the
	 * element named node.
	 */
	public void outputFile(String node, String path, String fileName, byte[] bytes) throws IOException {
		// The relative path is joined with / on every platform, so the document holds the same
		// text everywhere; e.g. path media and fileName a.jpg give media/a.jpg.
		String relative = path + "/" + fileName;
		// normalize resolves .. segments, so a name like ../x would point outside the folder; the
		// startsWith check on the normalized folder rejects such paths before any directory is
		// created.
		Path file = folder.resolve(relative).normalize();
		if (!file.startsWith(folder.normalize())) {
			throw new IOException("file lies outside of the export folder: " + relative);
		}
		Files.createDirectories(file.getParent());
		Files.write(file, bytes);
		output(node, relative);
	}

	/** Writes the document as fileName into the folder. */
	public void write(String fileName) throws IOException {
		Files.createDirectories(folder);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(folder.resolve(fileName).toFile()));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	private static String text(Object value) {
		// Null becomes an empty string rather than the text null that String.valueOf would give.
		return value == null ? "" : String.valueOf(value);
	}
}
