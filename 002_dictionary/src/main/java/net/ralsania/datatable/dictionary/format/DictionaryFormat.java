package net.ralsania.datatable.dictionary.format;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.dictionary.house.ValueMapDictionary;
import net.ralsania.datatable.formats.FormatMetaTable;
import net.ralsania.datatable.formats.IMembershipFormat;
import net.ralsania.datatable.formats.ToStringFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A membership dictionary held in the file store.
 *
 * <p>
 * {@link #isMapped(String)} answers whether a key is a member at the format's
 * level. Formatting maps a value's key to its display label through the
 * dictionary when the level carries labels; a key the dictionary does not
 * label is shown as it is.
 */
public final class DictionaryFormat implements IMembershipFormat {

	private final String name;

	private final @Nullable String label;

	// The format's metadata rows.
	private final String @Nullable[] metaTable;

	// The dictionary the formatting resolves values through.
	private final ValueMapDictionary dictionary;

	// The level values are formatted and tested at.
	private final String level;

	// True when the level carries display labels and formatting resolves values
	// through the dictionary.
	private final boolean decoding;

	public DictionaryFormat(String aName, @Nullable String aLabel, Map<String, String> aMetaData,
			ValueMapDictionary aDictionary, String aLevel) {
		name = aName;
		label = aLabel;
		// Copying into a LinkedHashMap keeps the caller's iteration order for the metadata rows.
		metaTable = FormatMetaTable.of(new LinkedHashMap<>(aMetaData));
		dictionary = aDictionary;
		level = aLevel;
		// Whether the level carries labels is read once here; formatting then never asks the
		// dictionary again.
		decoding = aDictionary.decodes(aLevel);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public @Nullable String getLabel() {
		return label;
	}

	/** The dictionary this format formats values through. */
	public ValueMapDictionary getDictionary() {
		return dictionary;
	}

	/** The level values are formatted and tested through. */
	public String getLevel() {
		return level;
	}

	/** True when formatting resolves values to display labels. */
	public boolean isDecoding() {
		return decoding;
	}

	/**
	 * The dictionary's display label for the value's key; the plain string
	 * form when the level carries no labels, the value has no key or no label
	 * is held for it.
	 */
	public String getFormatted(IDataValue aValue) throws IllegalArgumentException {
		// The plain form is computed first so every fallback below returns the same string.
		String value = ToStringFormat.INSTANCE.getFormatted(aValue);
		if (!decoding) {
			return value;
		}
		var key = lookupKey(aValue);
		if (key == null) {
			return value;
		}
		var label = dictionary.decode(level, key);
		return label != null ? label : value;
	}

	/**
	 * The key the value is looked up under: its string form with trailing
	 * blanks trimmed, null for a missing or invalid value or one without a
	 * string form.
	 */
	private static @Nullable String lookupKey(IDataValue aValue) {
		if (aValue.isMissingOrInvalid()) {
			return null;
		}
		var asString = aValue.getValueAsString();
		// Only trailing blanks are trimmed, so a padded "123  " is looked up as "123", while
		// leading blanks still count.
		return asString == null ? null : CDT.trimRight(asString);
	}

	/** A dictionary is always a categorical format. */
	public boolean isCategorical() {
		return true;
	}

	/** True when the key is a member at the level. */
	public boolean isMapped(String aKey) {
		// Membership is tested whether or not the level carries labels; it does not depend on
		// decoding.
		return dictionary.isMember(level, aKey);
	}

	@Override
	public @Nullable String getMetaData(String aKey) {
		return FormatMetaTable.get(metaTable, aKey);
	}

	public List<String> getMetaDataKeys() {
		return FormatMetaTable.keys(metaTable);
	}

	@Override
	public String toString() {
		// The dictionaryType row may be absent, in which case this prints "null".
		return "DictionaryFormat(" + name + ", " + getMetaData("dictionaryType") + " " + dictionary.getVersion()
				+ ", level " + level + ")";
	}

}
