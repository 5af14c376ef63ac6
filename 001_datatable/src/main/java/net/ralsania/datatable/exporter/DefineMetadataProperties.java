package net.ralsania.datatable.exporter;

import net.ralsania.datatable.io.Property;

/**
 * Canonical names for the DEFINE-style metadata overrides used by exporters that write ODM
 * metadata, so callers and exporters can share one vocabulary instead of duplicating literals.
 *
 * <p>Every value is a string; an empty default means "no override".</p>
 */
public final class DefineMetadataProperties {
    /**
     * Every constant below defaults to the empty string, which means no override. A new constant
     * should keep that default so that an unset property changes nothing.
     */
    private DefineMetadataProperties() {
        // static holder of constants — not instantiable
    }

    /** {@code studyOID} override. */
    public static final Property STUDY_OID =
            Property.forString("studyOID", "Override for the studyOID written into the DataSet-JSON metadata.", "");

    /** {@code metaDataVersionOID} override. */
    public static final Property METADATA_VERSION_OID =
            Property.forString(
                    "metaDataVersionOID",
                    "Override for the metaDataVersionOID written into the DataSet-JSON metadata.",
                    "");

    /** {@code metaDataRef} override. */
    public static final Property METADATA_REF =
            Property.forString(
                    "metaDataRef", "Override for the metaDataRef written into the DataSet-JSON metadata.", "");

    /** {@code itemGroupOID} override. */
    public static final Property ITEM_GROUP_OID =
            Property.forString(
                    "itemGroupOID",
                    "Override for the itemGroupOID written into the DataSet-JSON metadata.",
                    "");

    /** Prefix used to synthesise {@code itemOID}s for columns that carry none. */
    public static final Property ITEM_OID_PREFIX =
            Property.forString(
                    "itemOIDPrefix",
                    "Prefix for synthesised column itemOIDs when the source has none.",
                    "");
}
