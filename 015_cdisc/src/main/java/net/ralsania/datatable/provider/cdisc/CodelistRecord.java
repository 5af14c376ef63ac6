package net.ralsania.datatable.provider.cdisc;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/** One row of the CDISC codelist table: a term of a codelist of a CT package. A field left unset is null. */
@Value
@Builder
public class CodelistRecord {
    @Nullable String productName;
    @Nullable String productVersion;
    @Nullable String packageName;
    @Nullable String packageLabel;
    @Nullable String packageDescription;
    @Nullable String packageSource;
    @Nullable String packageEffectiveDate;
    @Nullable String packageRegistrationStatus;
    @Nullable String packageVersion;
    @Nullable String codelistConceptId;
    @Nullable Boolean codelistExtensible;
    @Nullable String codelistName;
    @Nullable String codelistSubmissionValue;
    @Nullable String codelistDefinition;
    @Nullable String codelistPreferredTerm;
    @Nullable String codelistSynonyms;
    @Nullable String termConceptId;
    @Nullable String termSubmissionValue;
    @Nullable String termDefinition;
    @Nullable String termPreferredTerm;
    @Nullable String termSynonyms;
}
