package net.ralsania.datatable.manager.local.define;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the OIDs of the define document: the conventional {@code prefix.NAME} forms, or the CDISC-authored OIDs
 * optionally supplied in source metaData.
 */
final class OidResolver {

	// CDISC-authored OIDs optionally carried in the source table's or column's metaData.
	static final String SRC_STUDY_OID = "studyOID";
	static final String SRC_MDV_OID = "metaDataVersionOID";
	static final String SRC_ITEM_GROUP_OID = "itemGroupOID";
	static final String SRC_ITEM_OID = "itemOID";

	private OidResolver() {
	}

	/** The dataset's name; falls back to {@code DATASET} when blank or unnamed. */
	static String datasetName(DataTableMeta aMeta) {
		String n = aMeta.getName();
		// A null or blank name becomes DATASET. The result feeds both OIDs and messages.
		return n != null && !n.isBlank() ? n : "DATASET";
	}

	/** The non-blank String value of a table metaData key, or null. */
	static @Nullable String metaStr(DataTableMeta aMeta, String aKey) {
		Object v = aMeta.getMetaData(aKey);
		// Non-String values and blank strings both count as absent, so callers fall back to the
		// conventional OID.
		return v instanceof String s && !s.isBlank() ? s : null;
	}

	static @Nullable String metaStr(DataTableColumnMeta aColumn, String aKey) {
		Object v = aColumn.getMetaData(aKey);
		return v instanceof String s && !s.isBlank() ? s : null;
	}

	/**
	 * The def:ItemGroupDef OID: the source {@value #SRC_ITEM_GROUP_OID} when present, else the conventional
	 * {@code IG.<dataset>}.
	 */
	static String itemGroupOid(DataTableMeta aMeta, String aDatasetName) {
		String src = metaStr(aMeta, SRC_ITEM_GROUP_OID);
		// For dataset AE this gives IG.AE. The dataset name is used as given, not sanitized.
		return src != null ? src : "IG." + aDatasetName;
	}

	/**
	 * True iff the group OID is source-declared (not minted).
	 */
	static boolean hasSourceItemGroupOid(DataTableMeta aMeta) {
		// This is the same test itemGroupOid branches on, so the two always agree.
		return metaStr(aMeta, SRC_ITEM_GROUP_OID) != null;
	}

	/**
	 * The def:ItemOID for a column: its source {@value #SRC_ITEM_OID}, else the conventional {@code IT.<dataset>.<var>}.
	 */
	static String itemOid(DataTableColumnMeta aColumn, String aDatasetName) {
		String src = metaStr(aColumn, SRC_ITEM_OID);
		// For column AESEQ of AE this gives IT.AE.AESEQ.
		return src != null ? src : itemOidPrefix(aDatasetName) + aColumn.getName();
	}

	/** The shared prefix of an item's conventional OID. */
	static String itemOidPrefix(String aDatasetName) {
		return "IT." + aDatasetName + ".";
	}

	/** Replaces every character outside letters, digits, dot and underscore with an underscore. */
	static String sanitize(String aValue) {
		// Each character is replaced on its own, so runs are not collapsed: "My Study-1" becomes
		// "My_Study_1". Non-ASCII letters are replaced too.
		return aValue.replaceAll("[^A-Za-z0-9._]", "_");
	}

	/** The Study OID: the source {@value #SRC_STUDY_OID} when present, else {@code ST.<study>}. */
	static String studyOid(@Nullable String aSourceStudyOid, String aStudyName) {
		// A source OID is used verbatim and unsanitized. Otherwise "My Study" yields ST.My_Study.
		return aSourceStudyOid != null ? aSourceStudyOid : "ST." + sanitize(aStudyName);
	}

	/**
	 * The MetaDataVersion OID: the source {@value #SRC_MDV_OID} when present, else {@code MDV.<studyOid>}.
	 */
	static String metaDataVersionOid(@Nullable String aSourceMdvOid, String aStudyOid) {
		// Takes the already resolved study OID, so ST.My_Study yields MDV.ST.My_Study.
		return aSourceMdvOid != null ? aSourceMdvOid : "MDV." + aStudyOid;
	}
}
