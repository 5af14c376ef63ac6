package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListItem;
import net.ralsania.cdisc.define.Decode;
import net.ralsania.cdisc.define.TranslatedText;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.dictionary.format.DictionaryFormatCatalog;
import net.ralsania.datatable.formats.CodelistFormatNames;
import net.ralsania.datatable.formats.FormatLookupKeys;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.impl.formats.CatalogValueFormatTableFactory;
import net.ralsania.datatable.impl.formats.StackedFormatCatalog;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.local.LocalFormatCatalogRef;

import org.jspecify.annotations.Nullable;

/**
 * Derives define.xml {@code CodeList} elements from a library's format catalog.
 *
 * <p>Each row with a {@code START} value contributes one code of the format named in {@code FMTNAME};
 * {@code LABEL} becomes its decode and {@code TYPE} decides whether the format is text or numeric.
 * Each format becomes one {@link CodeList}, keyed by its upper-case catalog key.
 */
final class CodelistExtractor {

  /**
   * Any IOException or runtime failure while reading discards every layer read so far and yields
   * an empty catalog, never a partial one.
   */
  private static final System.Logger LOGGER = System.getLogger(CodelistExtractor.class.getName());

  // Codes a numeric codelist accepts; INTEGER decides between the integer and float data types.
  private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  private static final Pattern INTEGER = Pattern.compile("-?\\d+");

  private CodelistExtractor() {}

  /** Reads the catalog of a library's format collection. */
  static Catalog read(IDataTableManager aManager, IDataTableLibraryRef aLibrary) {
    try {
      IFormatCatalogRef ref = aManager.getFormatCatalog(aLibrary);
      if (ref == null) {
        return Catalog.EMPTY;
      }
      List<Map<String, Format>> layers = new ArrayList<>();
      // Only a local catalog is split into layers; any other catalog is read as a single table,
      // i.e. one layer.
      if (ref instanceof LocalFormatCatalogRef local) {
        // Flatten the catalog into single-source layers; the earliest layer wins in lookup().
        List<IFormatCatalog> flat = new ArrayList<>();
        flatten(local.getCatalog(), flat);
        CatalogValueFormatTableFactory factory = new CatalogValueFormatTableFactory();
        for (IFormatCatalog layer : flat) {
          IDataTable table = factory.getAsTable(layer);
          long rowCount = table.getRowCount();
          // A layer whose rows cannot be indexed with an int is skipped, as the cell accessor
          // takes an int row.
          Map<String, Format> rows =
              rowCount > Integer.MAX_VALUE ? Map.of() : readTable(table.getMetaData(), (int) rowCount, table::getValue);
          // Empty layers are not kept, so they never take part in lookup order.
          if (!rows.isEmpty()) {
            layers.add(rows);
          }
        }
      } else {
        IDataTableRef dataTableRef = aManager.getDataTableRef(ref);
        DataTableMeta meta = aManager.getMetaData(dataTableRef);
        long rowCount = meta.getRowCount();
        // Zero rows, or more than an int can index, reads nothing.
        if (rowCount > 0 && rowCount <= Integer.MAX_VALUE) {
          IDataTablePage page = aManager.getRecords(dataTableRef, 0L, (int) rowCount);
          // Rows are counted from the page, which may hold fewer rows than the metadata reports.
          layers.add(readTable(meta, page.getRowCount(), page::getValue));
        }
      }
      return build(layers);
    } catch (IOException | RuntimeException ex) {
      LOGGER.log(
          System.Logger.Level.WARNING,
          "Reading the format catalog of library \""
              + aLibrary.getName()
              + "\" failed — the generated define.xml will carry NO codelists.",
          ex);
      return Catalog.EMPTY;
    }
  }

  /** The define.xml codelists of a library's format catalog, keyed by catalog key. */
  static Map<String, CodeList> extract(IDataTableManager aManager, IDataTableLibraryRef aLibrary) {
    Catalog catalog = read(aManager, aLibrary);
    // Drafts shadowed by an earlier layer with the same key are minted too, so they still reserve
    // their OID and name.
    Map<Draft, CodeList> minted = mint(catalog.drafts());
    Map<String, CodeList> byKey = new LinkedHashMap<>();
    for (Draft d : catalog.drafts()) {
      // The first layer holding a key wins, matching Catalog.lookup.
      byKey.putIfAbsent(d.key, minted.get(d));
    }
    return byKey;
  }

  /** Unwraps dictionary decorators and stacked catalogs into their single-source members. */
  private static void flatten(IFormatCatalog aCatalog, List<IFormatCatalog> aOut) {
    if (aCatalog instanceof DictionaryFormatCatalog decorated) {
      flatten(decorated.getDelegate(), aOut);
    } else if (aCatalog instanceof StackedFormatCatalog stacked) {
      // Member order is kept, so the first stacked member becomes the earliest layer.
      for (int i = 0; i < stacked.getCatalogCount(); i++) {
        IFormatCatalog member = stacked.getCatalog(i);
        // Null members are skipped.
        if (member != null) {
          flatten(member, aOut);
        }
      }
    } else {
      aOut.add(aCatalog);
    }
  }

  /** A code value contributed by two rows survives once. */
  private static Map<String, Format> readTable(DataTableMeta aMeta, int aRows, Cells aCells) {
    int iName = colIndex(aMeta, "FMTNAME");
    int iType = colIndex(aMeta, "TYPE");
    int iStart = colIndex(aMeta, "START");
    int iLabel = colIndex(aMeta, "LABEL");
    Map<String, Format> formats = new LinkedHashMap<>();
    // FMTNAME and START are required. Without TYPE every format is text; without LABEL no code
    // gets a decode.
    if (iName < 0 || iStart < 0) {
      return formats;
    }
    for (int r = 0; r < aRows; r++) {
      String fmt = str(aCells.get(r, iName));
      if (fmt == null || fmt.isBlank()) {
        continue;
      }
      String type = iType >= 0 ? str(aCells.get(r, iType)) : null;
      // The key includes the type, so a text and a numeric format of the same name stay apart.
      // Name and text flag come from the first row of the key.
      Format format = formats.computeIfAbsent(catalogKey(fmt, type), k -> new Format(bareName(fmt), isText(type)));
      String code = str(aCells.get(r, iStart));
      // A row without START still creates its format; a format left without codes is dropped in
      // build().
      if (code != null) {
        format.add(code, iLabel >= 0 ? str(aCells.get(r, iLabel)) : null);
      }
    }
    return formats;
  }

  /** Case-insensitive identity: format names differing only in case are one format. */
  static String catalogKey(String aFmtName, @Nullable String aType) {
    // Upper-cased with Locale.ROOT so the key does not depend on the default locale.
    return CodelistFormatNames.codelistFormatName(bareName(aFmtName), isText(aType))
        .toUpperCase(Locale.ROOT);
  }

  /** The entry of the first candidate key of a display format found in the catalog, or null. */
  static <T> @Nullable T lookup(Map<String, T> aCatalog, @Nullable String aDisplayFormat) {
    for (String key : FormatLookupKeys.candidateKeys(aDisplayFormat)) {
      T entry = aCatalog.get(key);
      if (entry != null) {
        return entry;
      }
    }
    return null;
  }

  /**
   * The SAS format name of a codelist, or null when the name is not usable or ends in a digit.
   */
  static @Nullable String sasFormatName(String aBareName, boolean aText) {
    // Text formats carry the SAS "$" prefix, e.g. "SEX" becomes "$SEX".
    String name = aText ? "$" + aBareName : aBareName;
    if (!CodelistFormatNames.isUsableSasFormatName(name, aText)) {
      return null;
    }
    // A trailing digit is refused, e.g. "GRP2" or "$GRP2" yields null.
    return Character.isDigit(name.charAt(name.length() - 1)) ? null : name;
  }

  private static Catalog build(List<Map<String, Format>> aLayers) {
    List<Map<String, Draft>> layers = new ArrayList<>(aLayers.size());
    // The ordinal runs across all layers, so mint() handles earlier layers first.
    int ordinal = 0;
    for (Map<String, Format> formats : aLayers) {
      Map<String, Draft> layer = new LinkedHashMap<>();
      for (Map.Entry<String, Format> e : formats.entrySet()) {
        Format f = e.getValue();
        List<CodeListItem> items = new ArrayList<>(f.codes.size());
        String dataType;
        if (f.text) {
          f.codes.forEach((code, label) -> items.add(codeListItem(code, label)));
          dataType = "text";
        } else {
          dataType = numericItems(f, items);
        }
        // A format without items yields no codelist.
        if (items.isEmpty()) {
          continue;
        }
        layer.put(
            e.getKey(), new Draft(e.getKey(), f.name, f.text, dataType, List.copyOf(items), ordinal++));
      }
      layers.add(layer);
    }
    return new Catalog(layers);
  }

  /**
   * Assigns each distinct draft a unique OID and name, in ordinal order. A numeric format whose name
   * a text format also has gets a {@code .N} suffix; later collisions get .2, .3, …
   */
  static Map<Draft, CodeList> mint(Collection<Draft> aEmitted) {
    // The set drops repeated Draft instances; Draft has identity equality, so two drafts with
    // equal fields both stay.
    List<Draft> drafts = new ArrayList<>(new LinkedHashSet<>(aEmitted));
    // Stable sort by ordinal, so collisions are resolved in layer and row order.
    drafts.sort(Comparator.comparingInt(draft -> draft.ordinal));
    Set<String> textNames = new HashSet<>();
    // All text names are gathered first, so a numeric format gets .N even when its text twin comes
    // later.
    drafts.stream().filter(draft -> draft.text).forEach(draft -> textNames.add(draft.name.toUpperCase(Locale.ROOT)));
    Set<String> oids = new HashSet<>();
    Set<String> names = new HashSet<>();
    Map<Draft, CodeList> ordered = new LinkedHashMap<>();
    for (Draft d : drafts) {
      String upper = d.name.toUpperCase(Locale.ROOT);
      boolean twin = !d.text && textNames.contains(upper);
      String oidBase = "CL." + OidResolver.sanitize(upper) + (twin ? ".N" : "");
      String oid = oidBase;
      // If oidBase is taken, .2, .3, … are tried until one is free.
      for (int n = 2; !oids.add(oid); n++) {
        oid = oidBase + "." + n;
      }
      // E.g. text "SEX" and numeric "SEX" become "SEX" and "SEX.N"; a further numeric "sex"
      // becomes "sex.N.2".
      String nameBase = d.name + (twin ? ".N" : "");
      String name = nameBase;
      // Names are compared upper-cased, so names differing only in case collide.
      for (int n = 2; !names.add(name.toUpperCase(Locale.ROOT)); n++) {
        name = nameBase + "." + n;
      }
      CodeList.CodeListBuilder b =
          CodeList.builder().oid(oid).name(name).dataType(d.dataType).codeListItems(d.items).isNonStandard("Yes");
      // Built from the unsuffixed name, e.g. a .N twin gets "SEX" beside its text format's "$SEX".
      String sasName = sasFormatName(d.name, d.text);
      if (sasName != null) {
        b.sasFormatName(sasName);
      }
      ordered.put(d, b.build());
    }
    return ordered;
  }

  /** Adds the numeric codes in numeric order and returns the codelist's data type. */
  private static String numericItems(Format aFormat, List<CodeListItem> aItems) {
    List<String> kept = new ArrayList<>(aFormat.codes.size());
    List<String> dropped = new ArrayList<>();
    for (String code : aFormat.codes.keySet()) {
      (NUMBER.matcher(code).matches() ? kept : dropped).add(code);
    }
    if (!dropped.isEmpty()) {
      LOGGER.log(
          System.Logger.Level.WARNING,
          "Numeric format \"{0}\": the codes {1} are not numbers and are left out of its define.xml"
              + " codelist{2}",
          aFormat.name,
          dropped,
          kept.isEmpty() ? " — no codelist is left" : "");
    }
    // The regex ensures every kept code parses as a BigDecimal. "9" sorts before "10"; codes of
    // equal value such as "1" and "1.0" keep their row order.
    kept.sort(Comparator.comparing(BigDecimal::new));
    // No kept codes would give "integer", but build() then drops the format for having no items.
    boolean integer = true;
    for (String code : kept) {
      // One code such as "1.0" or "1e3" makes the whole codelist float.
      integer &= INTEGER.matcher(code).matches();
      aItems.add(codeListItem(code, aFormat.codes.get(code)));
    }
    return integer ? "integer" : "float";
  }

  // A missing type or one starting with C is text.
  private static boolean isText(@Nullable String aType) {
    // An empty type is not null and does not start with C, so it counts as numeric.
    return aType == null || aType.toUpperCase(Locale.ROOT).startsWith("C");
  }

  private static String bareName(String aFmtName) {
    String t = aFmtName.trim();
    // Only one leading "$" is stripped, after trimming.
    return t.startsWith("$") ? t.substring(1) : t;
  }

  private static CodeListItem codeListItem(String aCode, @Nullable String aLabel) {
    CodeListItem.CodeListItemBuilder b = CodeListItem.builder().codedValue(aCode);
    // A blank label gives the item no Decode.
    if (aLabel != null && !aLabel.isBlank()) {
      TranslatedText tt = new TranslatedText();
      tt.setValue(aLabel);
      tt.setLang("en");
      Decode decode = new Decode();
      decode.setTranslatedTexts(List.of(tt));
      b.decode(decode);
    }
    return b.build();
  }

  private static int colIndex(DataTableMeta aMeta, String aName) {
    return aMeta.containsColumn(aName) ? aMeta.getColumnIndex(aName) : -1;
  }

  private static @Nullable String str(@Nullable Object aValue) {
    // Cells become text via toString, so a Double 1.0 becomes the code "1.0", which makes its
    // codelist float.
    return aValue == null ? null : aValue.toString();
  }

  /** Cell access of a page or a table. */
  @FunctionalInterface
  private interface Cells {
    @Nullable Object get(int aRow, int aColumn);
  }

  /** The drafts of each catalog layer. */
  static final class Catalog {

    static final Catalog EMPTY = new Catalog(List.of());

    private final List<Map<String, Draft>> layers;

    Catalog(List<Map<String, Draft>> aLayers) {
      // The outer list is copied; the layer maps are kept as given.
      layers = List.copyOf(aLayers);
    }

    /** First layer holding the format wins. */
    @Nullable Draft lookup(@Nullable String aDisplayFormat) {
      for (Map<String, Draft> layer : layers) {
        Draft d = CodelistExtractor.lookup(layer, aDisplayFormat);
        if (d != null) {
          return d;
        }
      }
      return null;
    }

    /** All drafts, layer by layer. */
    List<Draft> drafts() {
      List<Draft> all = new ArrayList<>();
      // Layer by layer, each layer in insertion order.
      layers.forEach(l -> all.addAll(l.values()));
      return all;
    }
  }

  /** One format with at least one item, before its OID and name are minted. */
  static final class Draft {
    private final String key;
    private final String name;
    private final boolean text;
    private final String dataType;
    private final List<CodeListItem> items;
    private final int ordinal;

    Draft(
        String aKey, String aName, boolean aText, String aDataType, List<CodeListItem> aItems, int aOrdinal) {
      key = aKey;
      name = aName;
      text = aText;
      dataType = aDataType;
      items = aItems;
      ordinal = aOrdinal;
    }
  }

  /** CodedValue order and DecodedValue labels from one format. */
  private static final class Format {
    private final String name;
    private final boolean text;
    private final Map<String, @Nullable String> codes = new LinkedHashMap<>();

    Format(String aName, boolean aText) {
      name = aName;
      text = aText;
    }

    void add(String aCode, @Nullable String aLabel) {
      // The first row of a code wins, even when its label is null.
      if (!codes.containsKey(aCode)) {
        codes.put(aCode, aLabel);
      }
    }
  }
}
