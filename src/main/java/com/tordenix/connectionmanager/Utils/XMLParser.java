/*
 * Wraps DOM parsing of an XML string and reading an element's text.
 */
package com.tordenix.connectionmanager.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

	/**
	 * Parses the text into a DOM document; null where the text is not XML (an empty text too).
	 */
	public Document getDomElement(String xml) {
		// Any failure, a null text or a parser configuration error included, is caught and turned
		// into null.
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text of the first element of that tag under the item, "" where there is none.
	 */
	public String getValue(Element item, String tag) {
		// getElementsByTagName searches all descendants in document order, so a deeper match
		// counts too, and getTextContent joins all nested text.
		NodeList nodes = item.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return "";
		}
		return nodes.item(0).getTextContent();
	}
}
