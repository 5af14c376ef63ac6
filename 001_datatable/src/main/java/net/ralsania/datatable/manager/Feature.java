package net.ralsania.datatable.manager;

import java.util.EnumSet;

/**
 * Capabilities an {@link IDataTableManager} or its user interface may support.
 */
public enum Feature
{
	/** Files may be opened. */
	OPEN_FILES,
	/** Frequency tables may be computed. */
	FREQUENCY_TABLE,
	/** Descriptive tables may be computed. */
	DESCRIPTIVE_TABLE,
	/** {@link IDataTableManager#isLibraryRenameSupported()} returns true. */
	LIBRARY_RENAME,
	/** Libraries may be locked in memory. */
	LIBRARY_MEMORY_LOCK,
	/** {@link IDataTableManager#getDictionaryTypes()} is not empty. */
	DICTIONARIES,
	/** {@link IDataTableManager#canSeedMetadataCache()} returns true. */
	METADATA_CACHE_SEED,
	/** CDISC core check reports are available. */
	CORE_CHECK,
	/** Define.xml check reports are available. */
	DEFINE_CHECK,
	/** Validation reports are available. */
	VALIDATION_REPORTS,
	/** Validation reports carry the individual finding details. */
	VALIDATION_REPORT_DETAILS,
	/** The merge capability is available. */
	MERGE,
	/** The compare capability is available. */
	COMPARE,
	/** The transpose capability is available. */
	TRANSPOSE,
	/** The SQL query capability is available. */
	SQL,
	/** The edit capability is available. */
	EDIT,
	/** {@link IDataTableManager#getSupportedExportFormats()} is not empty. */
	EXPORT,
	/** The format catalogs capability is available. */
	FORMAT_CATALOGS,
	/** The database-connect import is available. */
	DATABASE_CONNECT,
	/** Data table reads may be interrupted. */
	INTERRUPTIBLE_READS,
	/** The user may define a table key. */
	USER_TABLE_KEY,
	/** Tables may be read sequentially. */
	SEQUENTIAL_READS,
	/** Values without format mapping can be detected. */
	UNMAPPED_VALUES,
	/** Dictionary formats are supported. */
	DICTIONARY_FORMATS;

	/**
	 * The features of a classic file-based {@link IDataTableManager}.
	 *
	 * @return a new, mutable enum set
	 */
	public static EnumSet<Feature> classicFileManagerFeatures()
	{
		// This is a fixed set of capabilities, not probed from a manager. A new EnumSet is
		// returned on each call, so callers may modify it.
		return EnumSet.of(OPEN_FILES, Feature.FREQUENCY_TABLE, Feature.DESCRIPTIVE_TABLE, Feature.LIBRARY_MEMORY_LOCK,
				Feature.VALIDATION_REPORTS, Feature.MERGE, Feature.COMPARE, Feature.TRANSPOSE, Feature.SQL,
				Feature.EDIT, Feature.FORMAT_CATALOGS);
	}

	/**
	 * Probes the manager's operation capabilities and returns the matching features.
	 *
	 * @param aManager the manager to probe
	 * @return a new, mutable enum set containing the probed features
	 */
	public static EnumSet<Feature> probedFeatures(IDataTableManager aManager)
	{
		// Only the four features backed by manager queries are probed. The other constants are
		// never added here and have to be combined in from elsewhere, e.g. from
		// classicFileManagerFeatures.
		EnumSet<Feature> res = EnumSet.noneOf(Feature.class);
		if (aManager.isLibraryRenameSupported())
		{
			res.add(Feature.LIBRARY_RENAME);
		}
		// DICTIONARIES and EXPORT follow the emptiness of the returned collections, matching what
		// their constants document.
		if (!aManager.getDictionaryTypes().isEmpty())
		{
			res.add(Feature.DICTIONARIES);
		}
		if (aManager.canSeedMetadataCache())
		{
			res.add(Feature.METADATA_CACHE_SEED);
		}
		if (!aManager.getSupportedExportFormats().isEmpty())
		{
			res.add(Feature.EXPORT);
		}
		return res;
	}
}
