package net.ralsania.datatable.metadatacache;

import java.util.List;
import java.util.Objects;

/**
 * What a seed run accomplished. {@link #aborted} is {@code true} when the run stopped before
 * writing anything.
 */
public record SeedOutcome(
	boolean aborted, 
	String summary, 
	List<String> warnings) {

	public SeedOutcome {
		Objects.requireNonNull(summary, "summary");
		// Copies the list, so later changes to the caller's list don't show here; List.copyOf also
		// rejects null elements.
		warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
	}

	public static SeedOutcome completed(String aSummary, List<String> aWarnings) {
		return new SeedOutcome(false, aSummary, aWarnings);
	}

	public static SeedOutcome abortedBeforeWrite() {
		return new SeedOutcome(true, "aborted — the metadata store was not touched", List.of());
	}

}
