// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import static net.ralsania.cdisc.define.DefineSupport.list;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes an {@link ODM} as an ODM 1.3.2 / Define-XML 2.1 document. To-do notes keyed by element kind and OID are
 * written as {@code <!-- TODO: ... -->} comments directly before their element.
 */
public final class DefineXmlBuilder {

	/** The element kinds a note can be attached to. */
	public enum NoteKind {
		METADATA_VERSION, ITEM_GROUP_DEF, ITEM_DEF, CODE_LIST
	}

	/** The element a note is attached to; a METADATA_VERSION note with an empty OID also goes to the MetaDataVersion. */
	public record NoteKey(NoteKind kind, String oid) {
	}

	private final ODM odm;
	private final Map<NoteKey, List<String>> notes = new LinkedHashMap<>();
	private Map<NoteKey, List<String>> unused = notes;
	/** The document being written by {@link #writeTo}. */
	private Document doc;

	private DefineXmlBuilder(ODM aOdm) {
		odm = aOdm;
	}

	public static DefineXmlBuilder of(ODM aOdm) {
		return new DefineXmlBuilder(aOdm);
	}

	public DefineXmlBuilder withNotes(Map<NoteKey, List<String>> aNotes) {
		notes.putAll(aNotes);
		return this;
	}

	/** The notes whose element was not written by the last {@link #writeTo} (all notes before it). */
	public Map<NoteKey, List<String>> unusedNotes() {
		return unused;
	}

	/** Whether the item gets a def:Origin when written. */
	public static boolean writesOrigin(ItemDef aItem) {
		Origin o = aItem.getOriginElement();
		return o != null && !blank(o.getType()) || !blank(aItem.getOrigin());
	}

	/** A note text fit for an XML comment (and a work-list line): one line, no "--". */
	public static String todoText(String aText) {
		String t = aText.replaceAll("\\s+", " ").strip();
		while (t.contains("--")) {
			t = t.replace("--", "- -");
		}
		return t;
	}

	public void writeTo(Path aFile) throws ParserConfigurationException, TransformerException, IOException {
		unused = new LinkedHashMap<>(notes);
		Document d = DefineXml.documentBuilder().newDocument();
		doc = d;
		Element root = add(d, "ODM", "ODMVersion", odm.getOdmVersion(), "FileType", odm.getFileType(),
				"FileOID", odm.getFileOID(), "CreationDateTime", odm.getCreationDateTime(),
				"SourceSystem", odm.getSourceSystem(), "def:Context", "Submission");
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", DefineXml.ODM_NS);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:def", DefineXml.DEF_NS);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xlink", DefineXml.XLINK_NS);
		for (Study s : list(odm.getStudies())) {
			Element st = add(root, "Study", "OID", s.getOid());
			GlobalVariables g = s.getGlobalVariables();
			if (g != null) {
				Element gv = add(st, "GlobalVariables");
				add(gv, "StudyName").setTextContent(g.getStudyName());
				add(gv, "StudyDescription").setTextContent(g.getStudyDescription());
				add(gv, "ProtocolName").setTextContent(g.getProtocolName());
			}
			for (MetaDataVersion m : list(s.getMetaDataVersions())) {
				metaDataVersion(st, m);
			}
		}
		DefineXml.write(d, aFile, true);
	}

	private void metaDataVersion(Element aStudy, MetaDataVersion aMdv) {
		note(aStudy, NoteKind.METADATA_VERSION, aMdv.getOid());
		note(aStudy, NoteKind.METADATA_VERSION, "");
		Element mdv = add(aStudy, "MetaDataVersion", "OID", aMdv.getOid(), "Name", aMdv.getName(),
				"def:DefineVersion", aMdv.getDefineVersion());
		List<Standard> standards = aMdv.getStandards() == null ? List.of() : list(aMdv.getStandards().getStandards());
		if (!standards.isEmpty()) {
			Element ss = add(mdv, "def:Standards");
			standards.forEach(s -> add(ss, "def:Standard", "OID", s.getOid(), "Name", s.getName(), "Type", s.getType(),
					"PublishingSet", s.getPublishingSet(), "Version", s.getVersion(), "Status", s.getStatus()));
		}
		for (ValueListDef v : list(aMdv.getValueListDefs())) {
			itemRefs(add(mdv, "def:ValueListDef", "OID", v.getOid()), v.getItemRefs());
		}
		for (WhereClauseDef w : list(aMdv.getWhereClauseDefs())) {
			Element we = add(mdv, "def:WhereClauseDef", "OID", w.getOid());
			for (RangeCheck r : list(w.getRangeChecks())) {
				Element re = add(we, "RangeCheck", "Comparator", r.getComparator(), "SoftHard", r.getSoftHard(),
						"def:ItemOID", r.getItemOID());
				list(r.getCheckValues()).forEach(cv -> add(re, "CheckValue").setTextContent(cv.getValue()));
			}
		}
		list(aMdv.getItemGroupDefs()).forEach(ig -> itemGroupDef(mdv, ig));
		Map<String, CommentDef> comments = new LinkedHashMap<>();
		list(aMdv.getCommentDefs()).forEach(c -> comments.putIfAbsent(c.getOid(), c));
		for (ItemDef i : list(aMdv.getItemDefs())) {
			itemDef(mdv, i);
			if (i.getComment() != null) {
				comments.putIfAbsent(i.getComment().getOid(), i.getComment());
			}
		}
		list(aMdv.getCodeLists()).forEach(cl -> codeList(mdv, cl));
		comments.values().forEach(c -> description(add(mdv, "def:CommentDef", "OID", c.getOid()), c.getDescription(), null));
	}

	private void itemGroupDef(Element aMdv, ItemGroupDef aIg) {
		note(aMdv, NoteKind.ITEM_GROUP_DEF, aIg.getOid());
		Element e = add(aMdv, "ItemGroupDef", "OID", aIg.getOid(), "Domain", aIg.getDomain(), "Name", aIg.getName(),
				"SASDatasetName", aIg.getSasDatasetName(), "Repeating", aIg.getRepeating(), "Purpose", aIg.getPurpose(),
				"def:Structure", aIg.getStructure(), "def:StandardOID", aIg.getStandardOID(),
				"def:IsNonStandard", aIg.getIsNonStandard(), "def:ArchiveLocationID", aIg.getArchiveLocationID());
		description(e, aIg.getDescription(), aIg.getLabel());
		itemRefs(e, aIg.getItemRefs());
		if (!blank(aIg.getEffectiveClassName())) {
			add(e, "def:Class", "Name", aIg.getEffectiveClassName());
		}
		Leaf l = aIg.getLeaf();
		if (l != null) {
			Element le = add(e, "def:leaf", "ID", l.getId(), "xlink:href", l.getHref());
			if (l.getTitle() != null) {
				add(le, "def:title").setTextContent(l.getTitle().getValue());
			}
		}
	}

	private void itemRefs(Element aParent, @Nullable List<ItemRef> aRefs) {
		for (ItemRef r : list(aRefs)) {
			Element e = add(aParent, "ItemRef", "ItemOID", r.getItemOID(), "OrderNumber", r.getOrderNumber(),
					"Mandatory", r.getMandatory(), "KeySequence", r.getKeySequence(), "MethodOID", r.getMethodOID(),
					"Role", r.getRole(), "RoleCodeListOID", r.getRoleCodeListOID(),
					"def:IsNonStandard", r.getIsNonStandard(), "def:HasNoData", r.getHasNoData());
			list(r.getWhereClauseRefs()).forEach(w -> add(e, "def:WhereClauseRef", "WhereClauseOID", w.getWhereClauseOID()));
		}
	}

	private void itemDef(Element aMdv, ItemDef aItem) {
		note(aMdv, NoteKind.ITEM_DEF, aItem.getOid());
		String commentOid = aItem.getCommentOID() != null || aItem.getComment() == null ? aItem.getCommentOID()
				: aItem.getComment().getOid();
		Element e = add(aMdv, "ItemDef", "OID", aItem.getOid(), "Name", aItem.getName(), "DataType", aItem.getDataType(),
				"Length", aItem.getLength(), "SignificantDigits", aItem.getSignificantDigits(),
				"SASFieldName", aItem.getSasFieldName(), "def:DisplayFormat", aItem.getDisplayFormat(),
				"def:CommentOID", commentOid, "def:StandardOID", aItem.getStandardOID());
		description(e, aItem.getDescription(), aItem.getLabel());
		if (aItem.getCodeListRef() != null) {
			add(e, "CodeListRef", "CodeListOID", aItem.getCodeListRef().getCodeListOID());
		}
		Origin o = aItem.getOriginElement();
		if (o != null && !blank(o.getType())) {
			add(e, "def:Origin", "Type", o.getType(), "Source", o.getSource());
		} else if (!blank(aItem.getOrigin())) {
			add(e, "def:Origin", "Type", aItem.getOrigin());
		}
		aliases(e, aItem.getAliases());
		if (aItem.getValueListRef() != null) {
			add(e, "def:ValueListRef", "ValueListOID", aItem.getValueListRef().getValueListOID());
		}
	}

	private void codeList(Element aMdv, CodeList aCl) {
		note(aMdv, NoteKind.CODE_LIST, aCl.getOid());
		Element e = add(aMdv, "CodeList", "OID", aCl.getOid(), "Name", aCl.getName(), "DataType", aCl.getDataType(),
				"def:IsNonStandard", aCl.getIsNonStandard(), "def:StandardOID", aCl.getStandardOID(),
				"SASFormatName", aCl.getSasFormatName(), "def:CommentOID", aCl.getCommentOID());
		description(e, aCl.getDescription(), null);
		for (CodeListItem i : list(aCl.getCodeListItems())) {
			Element ie = add(e, "CodeListItem", "CodedValue", i.getCodedValue(), "def:ExtendedValue", i.getExtendedValue());
			if (i.getDecode() != null) {
				Element de = add(ie, "Decode");
				list(i.getDecode().getTranslatedTexts()).forEach(t -> translated(de, t.getValue(), t.getLang()));
			}
			aliases(ie, i.getAliases());
		}
		for (EnumeratedItem i : list(aCl.getEnumeratedItems())) {
			aliases(add(e, "EnumeratedItem", "CodedValue", i.getCodedValue(), "def:ExtendedValue", i.getExtendedValue()),
					i.getAliases());
		}
		ExternalCodeList x = aCl.getExternalCodeList();
		if (x != null) {
			add(e, "ExternalCodeList", "Dictionary", x.getDictionary(), "Version", x.getVersion());
		}
		aliases(e, aCl.getAliases());
	}

	private void aliases(Element aParent, @Nullable List<Alias> aAliases) {
		list(aAliases).forEach(a -> add(aParent, "Alias", "Context", a.getContext(), "Name", a.getName()));
	}

	/** The Description: its translated texts, else its value and language, else the label in English. */
	private void description(Element aParent, @Nullable Description aDesc, @Nullable String aLabel) {
		if (aDesc != null && !list(aDesc.getTranslatedTexts()).isEmpty()) {
			Element d = add(aParent, "Description");
			aDesc.getTranslatedTexts().forEach(t -> translated(d, t.getValue(), t.getLang()));
		} else if (aDesc != null && aDesc.getValue() != null) {
			translated(add(aParent, "Description"), aDesc.getValue(), aDesc.getLang());
		} else if (!blank(aLabel)) {
			translated(add(aParent, "Description"), aLabel, "en");
		}
	}

	private void translated(Element aParent, @Nullable String aValue, @Nullable String aLang) {
		add(aParent, "TranslatedText", "xml:lang", aLang).setTextContent(aValue);
	}

	/** Writes the notes of an element as comments into its parent, before the element is added. */
	private void note(Node aParent, NoteKind aKind, @Nullable String aOid) {
		List<String> texts = aOid == null ? null : unused.remove(new NoteKey(aKind, aOid));
		list(texts).forEach(t -> aParent.appendChild(doc.createComment(" TODO: " + todoText(t) + " ")));
	}

	/** Adds an element (prefix def: in the Define namespace, else ODM) with the non-null attributes given as name/value pairs. */
	private Element add(Node aParent, String aName, @Nullable Object... aAttrs) {
		Element e = doc.createElementNS(aName.startsWith("def:") ? DefineXml.DEF_NS : DefineXml.ODM_NS, aName);
		for (int i = 0; i + 1 < aAttrs.length; i += 2) {
			if (aAttrs[i + 1] != null) {
				String n = (String) aAttrs[i];
				String ns = n.startsWith("def:") ? DefineXml.DEF_NS : n.startsWith("xlink:") ? DefineXml.XLINK_NS
						: n.startsWith("xml:") ? XMLConstants.XML_NS_URI : null;
				e.setAttributeNS(ns, n, aAttrs[i + 1].toString());
			}
		}
		aParent.appendChild(e);
		return e;
	}

	private static boolean blank(@Nullable String aValue) {
		return aValue == null || aValue.isBlank();
	}
}
