// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** DOM helpers shared by the define.xml reader, writer and pruner; elements and attributes are matched by local name. */
final class DefineXml {

	static final String ODM_NS = "http://www.cdisc.org/ns/odm/v1.3";
	static final String DEF_NS = "http://www.cdisc.org/ns/def/v2.1";
	static final String XLINK_NS = "http://www.w3.org/1999/xlink";

	private DefineXml() {
	}

	/** A namespace-aware builder that fetches no external DTD or schema. */
	static DocumentBuilder documentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return f.newDocumentBuilder();
	}

	static String localName(Node aNode) {
		return aNode.getLocalName() != null ? aNode.getLocalName() : aNode.getNodeName();
	}

	/** The attribute of that local name in any namespace, or null. */
	static @Nullable String attr(Element aEl, String aLocalName) {
		NamedNodeMap attrs = aEl.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (aLocalName.equals(localName(attrs.item(i)))) {
				return attrs.item(i).getNodeValue();
			}
		}
		return null;
	}

	/** The child elements of that local name. */
	static List<Element> children(Element aEl, String aLocalName) {
		List<Element> res = new ArrayList<>();
		for (Node n = aEl.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && aLocalName.equals(localName(e))) {
				res.add(e);
			}
		}
		return res;
	}

	static @Nullable Element child(Element aEl, String aLocalName) {
		List<Element> l = children(aEl, aLocalName);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Serialises a document as UTF-8, re-indented when asked. */
	static void write(Document aDoc, Path aFile, boolean aIndent) throws TransformerException, IOException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (aIndent) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		try (OutputStream out = Files.newOutputStream(aFile)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
			t.transform(new DOMSource(aDoc), new StreamResult(out));
		}
	}
}
