// Stand-in replacement of the maker's library net.ralsania.cdisc.define for this project (only what the project calls).
package net.ralsania.cdisc.define;

import static net.ralsania.cdisc.define.DefineXml.attr;
import static net.ralsania.cdisc.define.DefineXml.child;
import static net.ralsania.cdisc.define.DefineXml.children;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Reads a define.xml (Define-XML 2.0 or 2.1, matched by local names) into the model. */
final class DefineXmlReader {

	private DefineXmlReader() {
	}

	static ODM read(InputStream aIn) throws IOException {
		Element root;
		try {
			root = DefineXml.documentBuilder().parse(aIn).getDocumentElement();
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("Cannot read define.xml: " + ex.getMessage(), ex);
		}
		if (!"ODM".equals(DefineXml.localName(root))) {
			throw new IOException("Not a define.xml: the root element is " + root.getNodeName());
		}
		return ODM.builder().fileOID(attr(root, "FileOID")).fileType(attr(root, "FileType"))
				.odmVersion(attr(root, "ODMVersion")).creationDateTime(attr(root, "CreationDateTime"))
				.sourceSystem(attr(root, "SourceSystem"))
				.studies(map(root, "Study", DefineXmlReader::study)).build();
	}

	private static Study study(Element aEl) {
		Element gv = child(aEl, "GlobalVariables");
		return Study.builder().oid(attr(aEl, "OID"))
				.globalVariables(gv == null ? null : GlobalVariables.builder().studyName(text(gv, "StudyName"))
						.studyDescription(text(gv, "StudyDescription")).protocolName(text(gv, "ProtocolName")).build())
				.metaDataVersions(map(aEl, "MetaDataVersion", DefineXmlReader::metaDataVersion)).build();
	}

	private static MetaDataVersion metaDataVersion(Element aEl) {
		List<CommentDef> comments = map(aEl, "CommentDef", e -> CommentDef.builder().oid(attr(e, "OID"))
				.description(description(e)).build());
		Map<String, CommentDef> byOid = comments.stream().filter(c -> c.getOid() != null)
				.collect(Collectors.toMap(CommentDef::getOid, c -> c, (a, b) -> a));
		Element std = child(aEl, "Standards");
		return MetaDataVersion.builder().oid(attr(aEl, "OID")).name(attr(aEl, "Name"))
				.defineVersion(attr(aEl, "DefineVersion"))
				.standardName(attr(aEl, "StandardName")).standardVersion(attr(aEl, "StandardVersion"))
				.standards(std == null ? null : Standards.builder().standards(map(std, "Standard", DefineXmlReader::standard)).build())
				.valueListDefs(map(aEl, "ValueListDef", e -> ValueListDef.builder().oid(attr(e, "OID"))
						.itemRefs(map(e, "ItemRef", DefineXmlReader::itemRef)).build()))
				.whereClauseDefs(map(aEl, "WhereClauseDef", e -> WhereClauseDef.builder().oid(attr(e, "OID"))
						.rangeChecks(map(e, "RangeCheck", DefineXmlReader::rangeCheck)).build()))
				.itemGroupDefs(map(aEl, "ItemGroupDef", DefineXmlReader::itemGroupDef))
				.itemDefs(map(aEl, "ItemDef", e -> itemDef(e, byOid)))
				.codeLists(map(aEl, "CodeList", DefineXmlReader::codeList))
				.commentDefs(comments).build();
	}

	private static Standard standard(Element aEl) {
		return Standard.builder().oid(attr(aEl, "OID")).name(attr(aEl, "Name")).type(attr(aEl, "Type"))
				.publishingSet(attr(aEl, "PublishingSet")).version(attr(aEl, "Version"))
				.status(attr(aEl, "Status")).build();
	}

	private static ItemRef itemRef(Element aEl) {
		return ItemRef.builder().itemOID(attr(aEl, "ItemOID")).orderNumber(integer(attr(aEl, "OrderNumber")))
				.mandatory(attr(aEl, "Mandatory")).keySequence(integer(attr(aEl, "KeySequence")))
				.methodOID(attr(aEl, "MethodOID")).role(attr(aEl, "Role"))
				.roleCodeListOID(attr(aEl, "RoleCodeListOID")).hasNoData(attr(aEl, "HasNoData"))
				.isNonStandard(attr(aEl, "IsNonStandard"))
				.whereClauseRefs(map(aEl, "WhereClauseRef",
						e -> WhereClauseRef.builder().whereClauseOID(attr(e, "WhereClauseOID")).build())).build();
	}

	private static RangeCheck rangeCheck(Element aEl) {
		return RangeCheck.builder().comparator(attr(aEl, "Comparator")).softHard(attr(aEl, "SoftHard"))
				.itemOID(attr(aEl, "ItemOID")).checkValues(map(aEl, "CheckValue", e -> {
					CheckValue cv = new CheckValue();
					cv.setValue(e.getTextContent());
					return cv;
				})).build();
	}

	private static ItemGroupDef itemGroupDef(Element aEl) {
		Element cls = child(aEl, "Class");
		Element leaf = child(aEl, "leaf");
		Description desc = description(aEl);
		return ItemGroupDef.builder().oid(attr(aEl, "OID")).name(attr(aEl, "Name")).domain(attr(aEl, "Domain"))
				.sasDatasetName(attr(aEl, "SASDatasetName")).repeating(attr(aEl, "Repeating"))
				.purpose(attr(aEl, "Purpose")).structure(attr(aEl, "Structure"))
				// def:Class is an element in 2.1 and an attribute in 2.0
				.clazz(cls != null ? attr(cls, "Name") : attr(aEl, "Class"))
				.archiveLocationID(attr(aEl, "ArchiveLocationID")).standardOID(attr(aEl, "StandardOID"))
				.isNonStandard(attr(aEl, "IsNonStandard")).label(DefineSupport.text(desc)).description(desc)
				.itemRefs(map(aEl, "ItemRef", DefineXmlReader::itemRef))
				.leaf(leaf == null ? null : Leaf.builder().id(attr(leaf, "ID")).href(attr(leaf, "href"))
						.title(title(child(leaf, "title"))).build()).build();
	}

	private static ItemDef itemDef(Element aEl, Map<String, CommentDef> aComments) {
		Element clr = child(aEl, "CodeListRef");
		Element vlr = child(aEl, "ValueListRef");
		Element origin = child(aEl, "Origin");
		String commentOid = attr(aEl, "CommentOID");
		Description desc = description(aEl);
		return ItemDef.builder().oid(attr(aEl, "OID")).name(attr(aEl, "Name")).dataType(attr(aEl, "DataType"))
				.length(integer(attr(aEl, "Length"))).significantDigits(integer(attr(aEl, "SignificantDigits")))
				.sasFieldName(attr(aEl, "SASFieldName")).displayFormat(attr(aEl, "DisplayFormat"))
				.commentOID(commentOid).comment(commentOid == null ? null : aComments.get(commentOid))
				.standardOID(attr(aEl, "StandardOID")).label(DefineSupport.text(desc)).description(desc)
				.codeListRef(clr == null ? null : CodeListRef.builder().codeListOID(attr(clr, "CodeListOID")).build())
				.valueListRef(vlr == null ? null : ValueListRef.builder().valueListOID(attr(vlr, "ValueListOID")).build())
				.originElement(origin == null ? null
						: Origin.builder().type(attr(origin, "Type")).source(attr(origin, "Source")).build())
				.aliases(aliases(aEl)).build();
	}

	private static CodeList codeList(Element aEl) {
		Element ext = child(aEl, "ExternalCodeList");
		return CodeList.builder().oid(attr(aEl, "OID")).name(attr(aEl, "Name")).dataType(attr(aEl, "DataType"))
				.standardOID(attr(aEl, "StandardOID")).isNonStandard(attr(aEl, "IsNonStandard"))
				.sasFormatName(attr(aEl, "SASFormatName")).commentOID(attr(aEl, "CommentOID"))
				.description(description(aEl))
				.codeListItems(map(aEl, "CodeListItem", e -> {
					Element dc = child(e, "Decode");
					Decode decode = null;
					if (dc != null) {
						decode = new Decode();
						decode.setTranslatedTexts(translatedTexts(dc));
					}
					return CodeListItem.builder().codedValue(attr(e, "CodedValue"))
							.extendedValue(attr(e, "ExtendedValue")).decode(decode).aliases(aliases(e)).build();
				}))
				.enumeratedItems(map(aEl, "EnumeratedItem", e -> EnumeratedItem.builder()
						.codedValue(attr(e, "CodedValue")).extendedValue(attr(e, "ExtendedValue"))
						.aliases(aliases(e)).build()))
				.externalCodeList(ext == null ? null : ExternalCodeList.builder().dictionary(attr(ext, "Dictionary"))
						.version(attr(ext, "Version")).build())
				.aliases(aliases(aEl)).build();
	}

	private static List<Alias> aliases(Element aEl) {
		return map(aEl, "Alias", e -> Alias.builder().context(attr(e, "Context")).name(attr(e, "Name")).build());
	}

	private static @Nullable Description description(Element aEl) {
		Element d = child(aEl, "Description");
		if (d == null) {
			return null;
		}
		Description res = new Description();
		res.setTranslatedTexts(translatedTexts(d));
		return res;
	}

	private static List<TranslatedText> translatedTexts(Element aEl) {
		return map(aEl, "TranslatedText", e -> {
			TranslatedText tt = new TranslatedText();
			tt.setValue(e.getTextContent());
			tt.setLang(attr(e, "lang"));
			return tt;
		});
	}

	private static @Nullable Title title(@Nullable Element aEl) {
		if (aEl == null) {
			return null;
		}
		Title t = new Title();
		t.setValue(aEl.getTextContent());
		return t;
	}

	private static @Nullable String text(Element aEl, String aChild) {
		Element c = child(aEl, aChild);
		return c == null ? null : c.getTextContent();
	}

	private static @Nullable Integer integer(@Nullable String aValue) {
		try {
			return aValue == null ? null : Integer.valueOf(aValue.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static <T> List<T> map(Element aEl, String aChild, Function<Element, T> aFn) {
		return children(aEl, aChild).stream().map(aFn).collect(Collectors.toList());
	}
}
