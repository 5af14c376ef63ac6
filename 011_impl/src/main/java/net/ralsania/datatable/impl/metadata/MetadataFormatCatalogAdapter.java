package net.ralsania.datatable.impl.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.formats.CodelistFormatNames;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.MetadataOnlyFormat;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.impl.formats.CustomFormatCatalog;
import net.ralsania.datatable.metadata.ICodeList;
import net.ralsania.datatable.metadata.ICodelistEntry;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Builds an {@link IFormatCatalog} from the codelists an {@link IMetadataLibrary} carries.
 *
 * <p>Each codelist that defines terms becomes a {@link ValueFormat}; a codelist with no decodable
 * terms but a {@code format.dictionary} meta entry becomes a {@link MetadataOnlyFormat} so the name
 * still resolves and the carried metadata stays visible. Codelists with neither are skipped. String
 * codelists are additionally registered under their {@code $}-style format name as an alias.
 */
public final class MetadataFormatCatalogAdapter {

	/** Meta-entry prefix marking a metadata value as a format attribute (forwarded to the format). */
	public static final String FORMAT_META_PREFIX = "format.";

	private MetadataFormatCatalogAdapter() {}

	/**
	 * Derive the format catalog from the library's codelists. Only codelists that contribute a usable
	 * format are registered (terms become a {@link ValueFormat}; a named-format reference alone becomes
	 * a {@link MetadataOnlyFormat}). A codelist whose {@code valueType} is
	 * {@link net.ralsania.datatable.values.DataValueType#STRING STRING} also gets an alias under its
	 * {@code $}-style format name when that differs from its name.
	 *
	 * @param aMetadata metadata library (may be {@code null})
	 * @return the metadata catalog, or {@code null} when the library is {@code null} or has no codelists
	 */
	public static @Nullable IFormatCatalog toFormatCatalog(@Nullable IMetadataLibrary aMetadata) {
		// A null library yields null rather than an empty catalog, so callers can tell "no
		// metadata" apart from "metadata without usable formats".
		if (aMetadata == null) {
			return null;
		}
		final List<ICodeList> codelists = aMetadata.getCodelists();
		if (codelists == null || codelists.isEmpty()) {
			return null;
		}
		final CustomFormatCatalog catalog = new CustomFormatCatalog();
		// added and addedFrom are kept index-aligned: entry i of each comes from the same
		// codelist, which the alias pass depends on.
		final List<IDataFormat> added = new ArrayList<>(codelists.size());
		final List<ICodeList> addedFrom = new ArrayList<>(codelists.size());
		for (ICodeList cl : codelists) {
			final IDataFormat fmt = toFormat(cl);
			if (fmt != null) {
				catalog.addFormat(fmt);
				added.add(fmt);
				addedFrom.add(cl);
			}
		}
		// Aliases are added in a second pass, only after every codelist's own format name has been
		// registered.
		for (int i = 0; i < added.size(); ++i) {
			addDollarAlias(catalog, addedFrom.get(i), added.get(i));
		}
		return catalog;
	}

	/**
	 * A string codelist is also reachable under its {@code $}-style format name, when that name
	 * differs from the codelist name.
	 */
	private static void addDollarAlias(CustomFormatCatalog aCatalog, ICodeList aCodeList, IDataFormat aFormat) {
		final String name = aCodeList.getName();
		// Only STRING codelists with a name get a $-style alias; all others keep just their own
		// name.
		if (name == null || aCodeList.getValueType() != DataValueType.STRING) {
			return;
		}
		final String dollarName = CodelistFormatNames.codelistFormatName(name, true);
		if (dollarName.equals(name)) {
			return; // no distinct alias name
		}
		aCatalog.addAlias(dollarName, aFormat);
	}

	/**
	 * Map one {@link ICodeList} to an {@link IDataFormat}, or {@code null} when it carries neither a
	 * term map nor a {@code format.dictionary} reference (an empty {@link ValueFormat} would be a
	 * misleading catalog entry). Entries with a {@code null} code or decode are skipped; on a duplicate
	 * code the last entry wins.
	 */
	static @Nullable IDataFormat toFormat(@Nullable ICodeList aCodeList) {
		if (aCodeList == null) {
			return null;
		}
		// Insertion order follows the entry order, and put overwrites, so a repeated code keeps
		// the last decode.
		final Map<String, String> valueMap = new LinkedHashMap<>();
		final List<ICodelistEntry> entries = aCodeList.getEntries();
		if (entries != null) {
			for (ICodelistEntry entry : entries) {
				final String code = entry.getCodeValue();
				final String decode = entry.getDecodeValue();
				if (code != null && decode != null) {
					valueMap.put(code, decode);
				}
			}
		}
		if (valueMap.isEmpty()) {
			// No decodable terms: keep a named-format reference registered so it resolves and the
			// carried metadata stays visible, but not as an empty ValueFormat.
			if (aCodeList.getMetaValue("format.dictionary").isEmpty()) {
				return null;
			}
			return new MetadataOnlyFormat(aCodeList.getName(), label(aCodeList), formatMetaData(aCodeList));
		}
		return new ValueFormat(aCodeList.getName(), label(aCodeList), valueMap, formatMetaData(aCodeList));
	}

	private static @Nullable String label(ICodeList aCodeList) {
		// A label stored as a non-String is ignored and yields null.
		return aCodeList.getMetaValue("label")
			.filter(String.class::isInstance)
			.map(String.class::cast)
			.orElse(null);
	}

	/** Meta entries prefixed {@code format.} carried to the format, prefix stripped. */
	private static Map<String, String> formatMetaData(ICodeList aCodeList) {
		final Map<String, String> res = new LinkedHashMap<>();
		for (String key : aCodeList.getMetaKeys()) {
			// Null keys are skipped and non-String values dropped; for example "format.dictionary"
			// is forwarded as "dictionary".
			if (key != null && key.startsWith(FORMAT_META_PREFIX)) {
				aCodeList.getMetaValue(key)
					.filter(String.class::isInstance)
					.map(String.class::cast)
					.ifPresent(v -> res.put(key.substring(FORMAT_META_PREFIX.length()), v));
			}
		}
		return res;
	}
}
