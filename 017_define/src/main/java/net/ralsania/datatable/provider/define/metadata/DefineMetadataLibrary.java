/*
 * Builds all of its content once, in the constructor, from a parsed define.xml. The first Study
 * and that Study's first MetaDataVersion supply the name, the standard meta values, the tables and
 * the codelists; without a MetaDataVersion only the source URI is kept. CodeLists and ItemDefs are
 * indexed by OID so that each ItemGroupDef's ItemRefs can be resolved to columns. References that
 * resolve to nothing, and items without a name, are dropped. The private records expose the
 * collected values through the metadata interfaces, and every lookup by name returns the first
 * case-insensitive match.
 */
package net.ralsania.datatable.provider.define.metadata;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListItem;
import net.ralsania.cdisc.define.DefineCache;
import net.ralsania.cdisc.define.DefineSupport;
import net.ralsania.cdisc.define.ItemDef;
import net.ralsania.cdisc.define.ItemGroupDef;
import net.ralsania.cdisc.define.ItemRef;
import net.ralsania.cdisc.define.MetaDataVersion;
import net.ralsania.cdisc.define.Standard;
import net.ralsania.cdisc.define.Study;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.metadata.ICodeList;
import net.ralsania.datatable.metadata.ICodelistEntry;
import net.ralsania.datatable.metadata.IColumnMetadata;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * {@link IMetadataLibrary} over a define.xml: one table per ItemGroupDef (columns from its ItemRefs
 * and ItemDefs), one codelist per CodeList (with {@code format.*} meta of {@link DefineCodelistMetadata}),
 * and the meta values {@code SourceUri}, {@code StandardName}, {@code StandardVersion} and
 * {@code DefineVersion} of its first MetaDataVersion. Names are matched case-insensitively.
 */
public final class DefineMetadataLibrary implements IMetadataLibrary {

	/**
	 * These keys answer getMetaValue. SourceUri is always set; each of the others is set only when
	 * its value is not blank.
	 */
	public static final String META_SOURCE_URI = "SourceUri"; //$NON-NLS-1$
	public static final String META_STANDARD_NAME = "StandardName"; //$NON-NLS-1$
	public static final String META_STANDARD_VERSION = "StandardVersion"; //$NON-NLS-1$
	public static final String META_DEFINE_VERSION = "DefineVersion"; //$NON-NLS-1$

	/**
	 * The trimmed study name, else the MetaDataVersion name, else the text of the URI.
	 */
	private final String name;
	/**
	 * Filled in ItemGroupDef order during construction and not changed afterwards; the getters
	 * hand out read-only views.
	 */
	private final List<IDataTableMetadata> tables = new ArrayList<>();
	private final List<ICodeList> codelists = new ArrayList<>();
	private final Map<String, Object> meta = new LinkedHashMap<>();

	/** Reads (or takes from {@link DefineCache}) the define.xml at the URI. */
	public static DefineMetadataLibrary of(URI aUri) throws IOException {
		// Each call builds a new library object; only the parsed define is shared through the
		// cache, so any IOException comes from loading it.
		return new DefineMetadataLibrary(aUri, DefineCache.sharedInstance().getOrLoad(aUri));
	}

	private DefineMetadataLibrary(URI aUri, DefineSupport aDefine) {
		// first gives null for a null or empty list, so an ODM without studies yields a library
		// named by its URI that holds only SourceUri.
		Study study = first(aDefine.getOdm().getStudies());
		MetaDataVersion mdv = study == null ? null : first(study.getMetaDataVersions());
		String studyName = study == null || study.getGlobalVariables() == null ? null
				: study.getGlobalVariables().getStudyName();
		// A study name of " ABC-1 " gives ABC-1. With a blank study name and a MetaDataVersion
		// named MDV.1, the name is MDV.1, used untrimmed.
		name = !CDT.isBlankOrNull(studyName) ? studyName.trim()
				: mdv != null && !CDT.isBlankOrNull(mdv.getName()) ? mdv.getName() : String.valueOf(aUri);
		meta.put(META_SOURCE_URI, aUri.toString());
		if (mdv == null) {
			return;
		}
		// Define-XML 2.1 names the implementation guide as a Standard of type IG; 2.0 on the MetaDataVersion.
		Standard ig = list(mdv.getStandards() == null ? null : mdv.getStandards().getStandards()).stream()
				.filter(s -> "IG".equalsIgnoreCase(s.getType())).findFirst().orElse(null);
		// When a Standard of type IG exists, its name and version win over the MetaDataVersion's
		// own attributes. put skips blank values, so a missing value leaves no key.
		put(META_STANDARD_NAME, ig != null ? ig.getName() : mdv.getStandardName());
		put(META_STANDARD_VERSION, ig != null ? ig.getVersion() : mdv.getStandardVersion());
		put(META_DEFINE_VERSION, mdv.getDefineVersion());

		// byOid drops entries without an OID and keeps the first entry of each duplicate OID.
		Map<String, CodeList> clByOid = byOid(mdv.getCodeLists(), CodeList::getOid);
		Map<String, ItemDef> itemByOid = byOid(mdv.getItemDefs(), ItemDef::getOid);
		for (ItemGroupDef group : list(mdv.getItemGroupDefs())) {
			List<IColumnMetadata> cols = new ArrayList<>();
			for (ItemRef ref : list(group.getItemRefs())) {
				// An ItemRef whose ItemOID matches no ItemDef, or whose ItemDef has no Name, adds
				// no column. Because cols.size() is the next position, positions stay contiguous:
				// refs A, unknown, B give A position 0 and B position 1.
				ItemDef item = itemByOid.get(ref.getItemOID());
				if (item != null && item.getName() != null) {
					// The column holds the codelist's name, not its OID; a missing or unknown
					// CodeListRef gives null.
					CodeList cl = item.getCodeListRef() == null ? null : clByOid.get(item.getCodeListRef().getCodeListOID());
					cols.add(new Column(item, ref, cl == null ? null : cl.getName(), cols.size()));
				}
			}
			// The leaf href is resolved against the define's URI: file:/data/define.xml with href
			// ae.xpt gives file:/data/ae.xpt. A blank or missing leaf gives a table with no URI.
			String href = group.getLeaf() == null ? null : group.getLeaf().getHref();
			Map<String, Object> tm = new LinkedHashMap<>();
			putIf(tm, "itemGroupOID", group.getOid()); //$NON-NLS-1$
			putIf(tm, "Class", group.getEffectiveClassName()); //$NON-NLS-1$
			putIf(tm, "Structure", group.getStructure()); //$NON-NLS-1$
			putIf(tm, "Purpose", group.getPurpose()); //$NON-NLS-1$
			putIf(tm, "Repeating", group.getRepeating()); //$NON-NLS-1$
			// A group without a Name gets the name "null" from String.valueOf.
			tables.add(new Table(String.valueOf(group.getName()), group.getLabel(),
					CDT.isBlankOrNull(href) ? null : aUri.resolve(href), List.copyOf(cols), tm));
		}
		// prefixed supplies each codelist's format.* entries; the copy is then given the
		// codelist's description as label when that description is not blank.
		DefineCodelistMetadata clMeta = DefineCodelistMetadata.of(aDefine);
		for (CodeList cl : list(mdv.getCodeLists())) {
			// CodeLists without a Name are skipped here, though clByOid still holds them; a column
			// referring to one gets a null codelist name.
			if (cl.getName() != null) {
				Map<String, Object> cm = new LinkedHashMap<>(clMeta.prefixed(cl));
				putIf(cm, "label", DefineSupport.getDescriptionString(cl)); //$NON-NLS-1$
				codelists.add(new Codes(cl.getName(), typeOf(cl.getDataType()), entries(cl), cm));
			}
		}
	}

	/** Code and decode of the items (first translated text), else code and code of the enumerated items. */
	private static List<ICodelistEntry> entries(CodeList aCodeList) {
		// CodeListItems take precedence. Enumerated items are used only when there are no
		// CodeListItems, and then the code also serves as the decode, so M gives (M, M).
		List<ICodelistEntry> res = new ArrayList<>();
		for (CodeListItem i : list(aCodeList.getCodeListItems())) {
			// Only the first TranslatedText is taken, whatever its language; a missing Decode or
			// an empty text list gives a null decode.
			String decode = i.getDecode() == null || CDT.isEmptyOrNull(i.getDecode().getTranslatedTexts()) ? null
					: i.getDecode().getTranslatedTexts().get(0).getValue();
			res.add(new Entry(trim(i.getCodedValue()), trim(decode)));
		}
		if (res.isEmpty()) {
			list(aCodeList.getEnumeratedItems()).forEach(e -> res.add(new Entry(trim(e.getCodedValue()), trim(e.getCodedValue()))));
		}
		return List.copyOf(res);
	}

	/** The value type of a Define-XML data type; text, dates and the rest are strings. */
	static DataValueType typeOf(@Nullable String aDataType) {
		// Null maps to the empty string and so to STRING. Matching is case-sensitive: float gives
		// DOUBLE, while Integer and date give STRING.
		return switch (aDataType == null ? "" : aDataType) { //$NON-NLS-1$
			case "integer" -> DataValueType.LONG; //$NON-NLS-1$
			case "float", "double" -> DataValueType.DOUBLE; //$NON-NLS-1$ //$NON-NLS-2$
			case "boolean" -> DataValueType.BOOLEAN; //$NON-NLS-1$
			default -> DataValueType.STRING;
		};
	}

	private void put(String aKey, @Nullable String aValue) {
		putIf(meta, aKey, aValue);
	}

	private static void putIf(Map<String, Object> aMap, String aKey, @Nullable String aValue) {
		// Blank or null values add no key; all other values are stored trimmed.
		if (!CDT.isBlankOrNull(aValue)) {
			aMap.put(aKey, aValue.trim());
		}
	}

	private static @Nullable String trim(@Nullable String aValue) {
		return aValue == null ? null : aValue.trim();
	}

	private static <T> List<T> list(@Nullable List<T> aList) {
		return aList == null ? List.of() : aList;
	}

	private static <T> @Nullable T first(@Nullable List<T> aList) {
		return aList == null || aList.isEmpty() ? null : aList.get(0);
	}

	private static <T> Map<String, T> byOid(@Nullable List<T> aList, Function<T, String> aOid) {
		// The merge function keeps the first of two entries with the same OID instead of throwing.
		return list(aList).stream().filter(t -> aOid.apply(t) != null)
				.collect(Collectors.toMap(aOid, t -> t, (a, b) -> a));
	}

	private static <T> Optional<T> named(List<T> aList, @Nullable String aName, Function<T, String> aNameOf) {
		// A null name finds nothing; otherwise the first element in list order whose name matches,
		// ignoring case, is returned.
		return aName == null ? Optional.empty()
				: aList.stream().filter(t -> CDT.equalsIgnoreCase(aNameOf.apply(t), aName)).findFirst();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<IDataTableMetadata> getDataTables() {
		return Collections.unmodifiableList(tables);
	}

	@Override
	public Optional<IDataTableMetadata> getDataTable(String aName) {
		return named(tables, aName, IDataTableMetadata::getName);
	}

	@Override
	public List<ICodeList> getCodelists() {
		return Collections.unmodifiableList(codelists);
	}

	@Override
	public Optional<Object> getMetaValue(String aKey) {
		return Optional.ofNullable(meta.get(aKey));
	}

	private record Table(String name, @Nullable String label, @Nullable URI uri, List<IColumnMetadata> columns,
			Map<String, Object> meta) implements IDataTableMetadata {

		public String getName() {
			return name;
		}

		public @Nullable String getLabel() {
			return label;
		}

		public @Nullable URI getTableURI() {
			return uri;
		}

		public List<IColumnMetadata> getColumns() {
			return columns;
		}

		public Optional<IColumnMetadata> getColumn(String aColumnName) {
			return named(columns, aColumnName, IColumnMetadata::getName);
		}

		public Optional<Object> getMetaValue(String aKey) {
			return Optional.ofNullable(meta.get(aKey));
		}
	}

	/** A variable: ItemDef with its ItemRef; the index is the OrderNumber, else the position. */
	private record Column(ItemDef item, ItemRef ref, @Nullable String codelist, int position) implements IColumnMetadata {

		public String getName() {
			return item.getName();
		}

		public @Nullable String getLabel() {
			return item.getLabel();
		}

		public @Nullable String getDisplayFormat() {
			return item.getDisplayFormat();
		}

		public int getIndex() {
			// An OrderNumber of 3 gives index 2; a null, zero or negative OrderNumber falls back
			// to the position among kept columns.
			return ref.getOrderNumber() != null && ref.getOrderNumber() > 0 ? ref.getOrderNumber() - 1 : position;
		}

		public DataValueType getType() {
			return typeOf(item.getDataType());
		}

		public int getLength() {
			// A missing Length is reported as 0; a missing KeySequence is reported the same way.
			return item.getLength() != null ? item.getLength() : 0;
		}

		public @Nullable String getNativeType() {
			return item.getDataType();
		}

		public int getKeySequence() {
			return ref.getKeySequence() != null ? ref.getKeySequence() : 0;
		}

		public boolean isByGroup() {
			return false;
		}

		public @Nullable String getCore() {
			return null;
		}

		public @Nullable String getRole() {
			return ref.getRole();
		}

		public @Nullable String getCodelist() {
			return codelist;
		}

		public Set<String> getMetaKeys() {
			return meta().keySet();
		}

		public Optional<Object> getMetaValue(String aKey) {
			return Optional.ofNullable(meta().get(aKey));
		}

		/**
		 * The map is rebuilt on every call, so getMetaKeys and getMetaValue each work on a fresh
		 * copy that holds only the non-blank values.
		 */
		private Map<String, Object> meta() {
			Map<String, Object> m = new LinkedHashMap<>();
			putIf(m, "itemOID", item.getOid()); //$NON-NLS-1$
			putIf(m, "Mandatory", ref.getMandatory()); //$NON-NLS-1$
			putIf(m, "Role", ref.getRole()); //$NON-NLS-1$
			putIf(m, "codelist", codelist); //$NON-NLS-1$
			return m;
		}
	}

	private record Codes(String name, DataValueType type, List<ICodelistEntry> entries, Map<String, Object> meta)
			implements ICodeList {

		public String getName() {
			return name;
		}

		public DataValueType getValueType() {
			return type;
		}

		public List<ICodelistEntry> getEntries() {
			return entries;
		}

		public Set<String> getMetaKeys() {
			return meta.keySet();
		}

		public Optional<Object> getMetaValue(String aKey) {
			return Optional.ofNullable(meta.get(aKey));
		}
	}

	/**
	 * Code and decode arrive already trimmed, and either one may be null.
	 */
	private record Entry(@Nullable String code, @Nullable String decode) implements ICodelistEntry {

		public @Nullable String getCodeValue() {
			return code;
		}

		public @Nullable String getDecodeValue() {
			return decode;
		}
	}
}
