// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import lombok.Getter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Edits a parsed copy of a define.xml: removes ItemGroupDefs and then the definitions nothing left refers to
 * (ItemDefs, CodeLists, ValueListDefs, WhereClauseDefs, MethodDefs, CommentDefs and leafs of the MetaDataVersion).
 */
public final class DefineXmlPruner {

	private static final Set<String> DEFINITIONS = Set.of("ItemDef", "CodeList", "ValueListDef", "WhereClauseDef",
			"MethodDef", "CommentDef", "leaf");

	/** The namespace-aware document being edited. */
	@Getter
	private final Document document;

	private DefineXmlPruner(Document aDocument) {
		document = aDocument;
	}

	public static DefineXmlPruner forFile(Path aFile) throws ParserConfigurationException, SAXException, IOException {
		return new DefineXmlPruner(DefineXml.documentBuilder().parse(aFile.toFile()));
	}

	/** Removes the ItemGroupDefs with these OIDs. */
	public DefineXmlPruner removeItemGroups(String... aOids) {
		Set<String> oids = new HashSet<>(Arrays.asList(aOids));
		var groups = document.getElementsByTagNameNS("*", "ItemGroupDef");
		for (int i = groups.getLength() - 1; i >= 0; i--) {
			Element ig = (Element) groups.item(i);
			if (oids.contains(DefineXml.attr(ig, "OID"))) {
				detach(ig);
			}
		}
		return this;
	}

	/** Removes the definitions no longer reached, through OID/ID references, from the rest of the document. */
	public DefineXmlPruner cascadeOrphans() {
		Map<String, List<Element>> defs = new HashMap<>();
		Deque<String> refs = new ArrayDeque<>();
		collect(document.getDocumentElement(), defs, refs);
		Set<Element> live = Collections.newSetFromMap(new IdentityHashMap<>());
		while (!refs.isEmpty()) {
			for (Element d : defs.getOrDefault(refs.pop(), List.of())) {
				if (live.add(d)) {
					references(d, refs);
				}
			}
		}
		defs.values().forEach(l -> l.stream().filter(d -> !live.contains(d)).forEach(DefineXmlPruner::detach));
		return this;
	}

	public void writeTo(Path aFile) throws TransformerException, IOException {
		DefineXml.write(document, aFile, false);
	}

	/** Files the definitions of the MetaDataVersion by OID (leafs by ID) and gathers the references of all else. */
	private static void collect(Element aEl, Map<String, List<Element>> aDefs, Deque<String> aRefs) {
		String name = DefineXml.localName(aEl);
		Node parent = aEl.getParentNode();
		if (DEFINITIONS.contains(name) && parent != null && "MetaDataVersion".equals(DefineXml.localName(parent))) {
			String id = DefineXml.attr(aEl, "leaf".equals(name) ? "ID" : "OID");
			aDefs.computeIfAbsent(String.valueOf(id), k -> new java.util.ArrayList<>()).add(aEl);
			return;
		}
		attributeRefs(aEl, aRefs);
		for (Node n = aEl.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				collect(e, aDefs, aRefs);
			}
		}
	}

	/** The references made anywhere inside an element. */
	private static void references(Element aEl, Deque<String> aRefs) {
		attributeRefs(aEl, aRefs);
		for (Node n = aEl.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				references(e, aRefs);
			}
		}
	}

	/** References are the attributes named *OID or *ID (ItemOID, CodeListOID, leafID, ArchiveLocationID, ...). */
	private static void attributeRefs(Element aEl, Deque<String> aRefs) {
		NamedNodeMap attrs = aEl.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String n = DefineXml.localName(attrs.item(i));
			if ((n.endsWith("OID") || n.endsWith("ID")) && !n.equals("OID") && !n.equals("ID")) {
				aRefs.add(attrs.item(i).getNodeValue());
			}
		}
	}

	/** Removes an element with the indentation before it. */
	private static void detach(Element aEl) {
		Node parent = aEl.getParentNode();
		if (parent == null) {
			return;
		}
		Node prev = aEl.getPreviousSibling();
		if (prev != null && prev.getNodeType() == Node.TEXT_NODE && prev.getNodeValue().isBlank()) {
			parent.removeChild(prev);
		}
		parent.removeChild(aEl);
	}
}
