package net.ralsania.datatable.dictionary.format;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.dictionary.DictionaryStoreLocator;
import net.ralsania.datatable.dictionary.house.DictionaryLevels;
import net.ralsania.datatable.dictionary.house.DictionaryStoreReader;
import net.ralsania.datatable.dictionary.house.DictionaryTypes;
import net.ralsania.datatable.dictionary.house.ValueMapDictionary;
import net.ralsania.datatable.formats.FormatMetaTable;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.MetadataOnlyFormat;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a catalogue so a column bound to a store-backed dictionary gets a
 * {@link DictionaryFormat} built from the dictionary the store resolves it to,
 * in place of the delegate's stand-in.
 *
 * <p>
 * Binding takes the installed version the define names; when the define names
 * no version the store's most recent installed one is taken, reported as such.
 * A resolution that cannot bind stays on the delegate's stand-in with a
 * {@code dictionaryStatus} saying why, so nothing is presented as resolved.
 *
 * <p>
 * {@link #getFormats()} re-emits each dictionary column's stand-in with a
 * {@code dictionaryStatus} saying whether the dictionary it names is installed.
 */
public final class DictionaryFormatCatalog implements IFormatCatalog {

	/**
	 * Every status of a bound format starts with this prefix.
	 */
	static final String RESOLVED = "resolved — ";
	static final String YES = "yes";
	static final String NO = "no";

	private final IFormatCatalog delegate;

	// Where the installed files live, looked up each time the store is read.
	private final Supplier<Path> store;

	public DictionaryFormatCatalog(IFormatCatalog aDelegate) {
		// The supplier runs on each store read, so the configured store is looked up again on
		// every read.
		this(aDelegate, DictionaryFormatCatalog::locatedStore);
	}

	public DictionaryFormatCatalog(IFormatCatalog aDelegate, Supplier<Path> aStore) {
		delegate = aDelegate;
		store = aStore;
	}

	// The configured store, or the default one when none is configured.
	private static Path locatedStore() {
		var configured = DictionaryStoreLocator.configuredStore();
		return configured != null ? configured : DictionaryStoreLocator.defaultStore();
	}

	/** Wraps the catalogue, or returns null or an already wrapped one unchanged. */
	public static @Nullable IFormatCatalog wrap(@Nullable IFormatCatalog aCatalog) {
		// A catalogue that is already wrapped is returned as is, so repeated wrapping never
		// resolves a dictionary twice.
		if (aCatalog == null || aCatalog instanceof DictionaryFormatCatalog) {
			return aCatalog;
		}
		return new DictionaryFormatCatalog(aCatalog);
	}

	public IFormatCatalog getDelegate() {
		return delegate;
	}

	@Override
	public @Nullable String getName() {
		return delegate.getName();
	}

	@Override
	public @Nullable URI getUri() {
		return delegate.getUri();
	}

	@Override
	public @Nullable IDataFormat getFormatFor(@Nullable String aName, DataValueType aType) {
		return delegate.getFormatFor(aName, aType);
	}

	@Override
	public boolean containsFormat(@Nullable String aName, DataValueType aType) {
		return delegate.containsFormat(aName, aType);
	}

	/**
	 * A format naming a dictionary resolves against the store; everything
	 * else is the delegate's format untouched.
	 */
	@Override
	public @Nullable IDataFormat getFormatFor(IDataTableColumnMeta aColumn) {
		var format = delegate.getFormatFor(aColumn);
		// A DictionaryFormat is already resolved, and a format without a "dictionary" row has
		// nothing to resolve.
		if (format == null || format instanceof DictionaryFormat
				|| format.getMetaData("dictionary") == null) {
			return format;
		}
		return resolve(aColumn, format);
	}

	/**
	 * The catalogue's formats, each dictionary column given its status. The
	 * store reader is created lazily and shared across the formats.
	 */
	@Override
	public List<IDataFormat> getFormats() {
		List<IDataFormat> formats = delegate.getFormats();
		List<IDataFormat> out = new ArrayList<>(formats.size());
		// A one-element array lets the lambda assign the reader. One reader is created per call,
		// and only once some format names a supported dictionary.
		DictionaryStoreReader[] reader = new DictionaryStoreReader[1];
		for (IDataFormat f : formats) {
			out.add(withCatalogStatus(f, () -> {
				if (reader[0] == null) {
					reader[0] = new DictionaryStoreReader(store.get());
				}
				return reader[0];
			}));
		}
		return out;
	}

	/**
	 * The dictionary column's stand-in format with a {@code dictionaryStatus}
	 * saying whether the dictionary it names is installed. Other formats are
	 * returned unchanged.
	 */
	public @Nullable IDataFormat withCatalogStatus(@Nullable IDataFormat aFormat) {
		if (aFormat == null) {
			return null;
		}
		return withCatalogStatus(aFormat, () -> new DictionaryStoreReader(store.get()));
	}

	/** The withCatalogStatus computation over a supplied reader. */
	private static IDataFormat withCatalogStatus(IDataFormat aFormat, Supplier<DictionaryStoreReader> aReader) {
		var dictionary = aFormat.getMetaData("dictionary");
		// A format that already carries a status, such as one built by withStatus, keeps it and is
		// not stamped again.
		if (dictionary == null || aFormat instanceof DictionaryFormat
				|| aFormat.getMetaData("dictionaryStatus") != null) {
			return aFormat;
		}
		var version = aFormat.getMetaData("dictionaryVersion");
		var type = DictionaryTypes.typeOf(dictionary);
		if (type == null) {
			return withStatus(aFormat, dictionary + " is not a dictionary the store supports", null);
		}
		// The reader is obtained only after the type is known to be supported, so unsupported
		// dictionaries never touch the store.
		var reader = aReader.get();
		// A blank version counts as unpinned, the same as null.
		if (version != null && !version.isBlank() && !DictionaryStoreReader.isValidVersionToken(version)) {
			// Settled before the file is looked for, as resolve() settles it.
			return withStatus(aFormat, "version '" + version + "' of " + dictionary
					+ " is not a usable store version token"
					+ installedSuffix(reader.installedVersions(type)), null);
		}
		var installed = reader.isInstalled(type, version);
		return withStatus(aFormat, catalogStatus(reader, dictionary, type, version, installed), installed);
	}

	/**
	 * The catalogue's account of a dictionary column: the version installed or
	 * missing, in the user's language.
	 */
	private static String catalogStatus(DictionaryStoreReader aReader, String aDictionary, String aType,
			@Nullable String aVersion, boolean aInstalled) {
		var installed = aReader.installedVersions(aType);
		if (aVersion == null || aVersion.isBlank()) {
			// Unpinned: the store's most recent installed version.
			if (!aInstalled) {
				return aDictionary + " is not installed";
			}
			// This branch takes the first entry of installedVersions as the most recent installed
			// version.
			return installed.isEmpty()
					? "installed: " + aDictionary + " (the installed file declares no version)"
					: "installed: " + aDictionary + " " + installed.get(0)
							+ " (most recent installed; the define names no version)";
		}
		// Pinned: the named version only.
		return aInstalled ? "installed: " + aDictionary + " " + aVersion
				: notInstalled(aDictionary, aVersion, installed);
	}

	/**
	 * The dictionary format for the column: the dictionary the store resolves
	 * the define's type and version to, at the level known for the column's
	 * name. When that fails the stand-in is returned with a status saying why.
	 */
	private IDataFormat resolve(IDataTableColumnMeta aColumn, IDataFormat aFormat) {
		var dictionary = aFormat.getMetaData("dictionary");
		if (dictionary == null) {
			return aFormat;
		}
		var version = aFormat.getMetaData("dictionaryVersion");
		var type = DictionaryTypes.typeOf(dictionary);
		if (type == null) {
			return withStatus(aFormat, dictionary + " is not a dictionary the store supports", null);
		}
		var reader = new DictionaryStoreReader(store.get());
		var res = reader.resolve(type, version);
		if (!res.isResolved()) {
			// A pinned version that is absent or unusable does not take another
			// version's file.
			return withStatus(aFormat, storeStatus(dictionary, version, res),
					res.outcome() == DictionaryStoreReader.Outcome.INVALID_TOKEN ? null : Boolean.FALSE);
		}
		var dict = res.dictionary();
		var bound = describe(dictionary, res);
		var level = DictionaryLevels.levelOf(type, aColumn.getName());
		if (level == null) {
			return withStatus(aFormat,
					"no " + dictionary + " level known for column " + aColumn.getName() + " (" + bound
							+ " is installed)",
					Boolean.TRUE);
		}
		// A missing dictionary gets the same status as a missing level; both ask for a re-install.
		if (dict == null || !dict.hasLevel(level)) {
			return withStatus(aFormat,
					"the installed " + bound + " file has no level " + level + " — re-install it",
					Boolean.FALSE);
		}
		Map<String, String> meta = new LinkedHashMap<>(FormatMetaTable.toMap(aFormat));
		meta.put("dictionaryType", type);
		meta.put("dictionaryLevel", level);
		var decoding = dict.decodes(level);
		String labels;
		String status;
		if (decoding) {
			labels = YES;
			status = RESOLVED + bound + ", level " + level + ", labels shown";
		} else if (isCodeLevel(level)) {
			// A coded level without labels: the formatter leaves the code as it
			// is and the status says why.
			var why = dict.houseFormat() < 2 ? "house format 1 — re-install to show labels"
					: "the installed file carries no labels for level " + level + " — re-install it";
			labels = NO + " — " + why;
			status = RESOLVED + bound + ", level " + level + "; " + why;
		} else {
			labels = NO + " — a term column shows its values as they are";
			status = RESOLVED + bound + ", level " + level;
		}
		meta.put("dictionaryLabels", labels);
		// These notes are appended after the branch is chosen, so they apply to all three kinds of
		// status.
		status += newerInstallerNote(dict) + firstDeclaredNote(type, res.version());
		meta.put("dictionaryStatus", status);
		meta.put("dictionaryInstalled", YES);
		return new DictionaryFormat(aFormat.getName(), aFormat.getLabel(), meta, dict, level);
	}

	/** A house format newer than this release is named, because its unknown sections are not read. */
	private static String newerInstallerNote(ValueMapDictionary aDict) {
		// A house format above 2 is newer than this release.
		return aDict.houseFormat() > 2
				? " (house format " + aDict.houseFormat()
						+ ", written by a newer installer — only the sections this release knows are read)"
				: "";
	}

	/** True when the level is a coded identifier level, not a term column. */
	private static boolean isCodeLevel(String aLevel) {
		return aLevel.endsWith("CD") || "LOINC".equals(aLevel) || "UNII".equals(aLevel);
	}

	/** The version binding, user-facing, noting when the most recent installed version was taken. */
	private static String describe(String aDictionary, DictionaryStoreReader.Resolution aRes) {
		var v = aRes.version();
		var text = v != null ? aDictionary + " " + v : aDictionary;
		return aRes.mostRecent() ? text + " (most recent installed; the define names no version)" : text;
	}

	/** The user-facing status for a binding that did not resolve. */
	private static String storeStatus(String aDictionary, @Nullable String aVersion,
			DictionaryStoreReader.Resolution aRes) {
		return switch (aRes.outcome()) {
			case NOT_INSTALLED -> aVersion != null && !aVersion.isBlank()
					? notInstalled(aDictionary, aVersion, aRes.installed())
					: aDictionary + " is not installed";
			case INVALID_TOKEN -> "version '" + aVersion + "' of " + aDictionary
					+ " is not a usable store version token" + installedSuffix(aRes.installed());
			case NO_FILE, NO_CONTENT, UNREADABLE -> "the installed " + aDictionary
					+ (aRes.version() != null ? " " + aRes.version() : "") + " is unusable: " + aRes.detail()
					+ " — re-install it";
			// Callers return before this point on a resolved binding, so reaching it is an error.
			case RESOLVED -> throw new IllegalStateException("resolved");
		};
	}

	/** A pinned version that is not installed, with what is installed. */
	private static String notInstalled(String aDictionary, String aVersion, List<String> aInstalled) {
		return aDictionary + " " + aVersion + " is not installed" + installedSuffix(aInstalled);
	}

	private static String installedSuffix(List<String> aInstalled) {
		return aInstalled.isEmpty() ? " (no version installed)"
				: " (installed: " + String.join(", ", aInstalled) + ")";
	}

	/**
	 * A note naming the first declared version of the type when the bound
	 * version differs from it. Nothing when they are the same or when no
	 * version is bound.
	 */
	private String firstDeclaredNote(String aType, @Nullable String aBound) {
		if (aBound == null || aBound.isBlank()) {
			return "";
		}
		// The delegate's formats are scanned again on each call. For example, if the delegate
		// declares versions A then B for a type, a column bound to B gets the note naming A.
		var first = firstDeclaredVersions().get(aType);
		return first != null && !first.equals(aBound)
				? " — the CORE check binds only the first declared, " + first
				: "";
	}

	/** The first declared version per store type across the delegate's formats. */
	private Map<String, String> firstDeclaredVersions() {
		Map<String, String> out = new HashMap<>();
		for (IDataFormat f : delegate.getFormats()) {
			String type = DictionaryTypes.typeOf(f.getMetaData("dictionary"));
			String version = f.getMetaData("dictionaryVersion");
			if (type != null && version != null && !version.isBlank()) {
				// putIfAbsent keeps the first version in the delegate's order.
				out.putIfAbsent(type, version);
			}
		}
		return out;
	}

	/**
	 * The format's own metadata rows with the status set and the installation
	 * row set, or removed when not given.
	 */
	private static IDataFormat withStatus(IDataFormat aFormat, String aStatus, @Nullable Boolean aInstalled) {
		Map<String, String> meta = new LinkedHashMap<>(FormatMetaTable.toMap(aFormat));
		meta.put("dictionaryStatus", aStatus);
		if (aInstalled != null) {
			meta.put("dictionaryInstalled", aInstalled ? YES : NO);
		} else {
			// Removing the row keeps a stale installed value copied from the delegate from
			// contradicting the status.
			meta.remove("dictionaryInstalled");
		}
		// The result carries a dictionaryStatus row, so withCatalogStatus later returns it
		// unchanged.
		return new MetadataOnlyFormat(aFormat.getName(), aFormat.getLabel(), meta);
	}

	@Override
	public String toString() {
		return "DictionaryFormatCatalog(" + delegate + ")";
	}

}
