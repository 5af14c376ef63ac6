package net.ralsania.datatable.merge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.Builder;
import lombok.Generated;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Ordered list of SUPP dataset names for a primary domain, together with the key
 * columns used to join them (defaults to {@link #DEFAULT_KEYS}).
 */
@Value
@Builder
public class SuppMergeSpec {
	@Singular("suppDataset")
	@NonNull
	List<String> suppDatasets;
	@Nullable
	List<KeyColumn> keys;

	public static final List<KeyColumn> DEFAULT_KEYS = List.of(KeyColumn.of("STUDYID"),
		KeyColumn.sided("DOMAIN", "RDOMAIN"), KeyColumn.of("USUBJID"), KeyColumn.of("POOLID"),
		// optional Associated-Persons pairing qualifiers
		KeyColumn.of("APID"), KeyColumn.of("SPDEVID"), KeyColumn.of("IDVAR"), KeyColumn.of("IDVARVAL"));

	@NonNull
	public List<KeyColumn> effectiveKeys() {
		// A null keys list means DEFAULT_KEYS; an empty list is returned as given and is not
		// replaced.
		return keys != null ? keys : DEFAULT_KEYS;
	}

	/**
	 * Default qualifier dataset names for a dataset and, if it differs, its domain:
	 * {@code SUPP<NAME>}, or {@code SQ<NAME>} for Associated-Persons datasets.
	 */
	public static List<String> defaultSuppNames(String aDataset, String aDomain) {
		var ds = new ArrayList<String>(2);
		ds.add(suppNameOf(aDataset));
		// The domain adds a second name only when it is not blank and differs from the dataset
		// ignoring case, so the list holds one or two names.
		if (!aDomain.isBlank() && !aDomain.equalsIgnoreCase(aDataset)) {
			ds.add(suppNameOf(aDomain));
		}
		return ds;
	}

	public static String suppNameOf(String aDataset) {
		var name = aDataset.strip().toUpperCase(Locale.ROOT);
		// Only names of four or more characters starting with AP get SQ, e.g. APDM gives SQAPDM;
		// AP or APX still gets SUPP.
		return ((name.length() >= 4) && name.startsWith("AP") ? "SQ" : "SUPP") + name;
	}

}
