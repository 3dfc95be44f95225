package com.valtarex.dsview.common.xmlrpc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds and reads the XML documents of the viewer requests and replies.
 */
public final class XmlHelper
{
	private XmlHelper()
	{
	}

	/**
	 * @return a new document with a root element of that name
	 */
	public static Document createDocument(String szRootName)
	{
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement(szRootName));
			return doc;
		} catch (ParserConfigurationException pce) {
			throw new IllegalStateException(pce);
		}
	}

	public static Element createChildElement(Element parent, String szName)
	{
		Element child = parent.getOwnerDocument().createElement(szName);
		parent.appendChild(child);
		return child;
	}

	/**
	 * Append &lt;szName&gt;szValue&lt;/szName&gt;; a null value gives an empty element.
	 */
	public static Element createChildValue(Element parent, String szName, String szValue)
	{
		Element child = createChildElement(parent, szName);
		if (szValue != null) {
			child.setTextContent(szValue);
		}
		return child;
	}

	/**
	 * @return the first direct child element of that name, or null
	 */
	public static Element getChildElement(Element parent, String szName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(szName)) {
				return (Element)n;
			}
		}
		return null;
	}

	/**
	 * @return the direct child elements of that name, in order
	 */
	public static List getChildElements(Element parent, String szName)
	{
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(szName)) {
				list.add(n);
			}
		}
		return list;
	}

	/**
	 * @return the text of the first direct child element of that name, or null
	 */
	public static String getChildValue(Element parent, String szName)
	{
		Element child = getChildElement(parent, szName);
		return (child == null) ? null : child.getTextContent();
	}
}
