/*
 * Parses XML text into a DOM Document with a default, namespace-unaware builder and writes a node
 * back to text with a default Transformer. Failures surface as exceptions: parsing throws checked
 * ones, while serialising wraps TransformerException in IllegalStateException.
 */
package com.lanmetra.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM parsing/serialising helpers. They throw on malformed input; callers catch.
 */
public class XmlUtils {

	/**
	 * The node and its children as XML text, without an XML declaration.
	 * @throws IllegalStateException when the node cannot be serialised
	 */
	public static String nodeToString(Node node) {
		try {
			// A fresh transformer per call, so none is shared between callers; it copies the node
			// as it is and adds no indentation.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException("Could not serialise the XML node", e);
		}
	}

	public static Document parseDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespaces off, a prefixed name such as "a:item" is kept whole as the element name
		// and xmlns attributes are plain attributes.
		factory.setNamespaceAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	public static Document parseXml(String xml) throws Exception {
		return parseDocument(xml);
	}
}
