// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** Which CT packages a run uses and where the choice came from. */
public final class CtSelection {

	/** Where the packages came from; {@code NONE} when no source named any. */
	public enum Source {
		NONE, USER, TS, DEFINE, DEFAULT
	}

	private final Source source;
	private final List<String> packageIds;
	private final @Nullable TrialSummaryEvidence trialSummary;

	private CtSelection(Source aSource, List<String> aPackageIds, @Nullable TrialSummaryEvidence aTrialSummary) {
		source = aSource;
		packageIds = List.copyOf(aPackageIds);
		trialSummary = aTrialSummary;
	}

	/**
	 * The first source that names packages: the user's selection, then the Trial Summary (read only when needed and a
	 * supplier is given), then the packages the define.xml names, then the defaults.
	 */
	public static CtSelection resolve(List<String> aSelected, List<String> aFromDefine, List<String> aDefaults,
			@Nullable Supplier<TrialSummaryEvidence> aTrialSummary) {
		if (!aSelected.isEmpty()) {
			return new CtSelection(Source.USER, aSelected, null);
		}
		TrialSummaryEvidence ts = aTrialSummary == null ? null : aTrialSummary.get();
		if (ts != null && !ts.packageIds().isEmpty()) {
			return new CtSelection(Source.TS, ts.packageIds(), ts);
		}
		if (!aFromDefine.isEmpty()) {
			return new CtSelection(Source.DEFINE, aFromDefine, ts);
		}
		return aDefaults.isEmpty() ? new CtSelection(Source.NONE, List.of(), ts) : new CtSelection(Source.DEFAULT, aDefaults, ts);
	}

	public Source source() {
		return source;
	}

	public List<String> packageIds() {
		return packageIds;
	}

	/** What the Trial Summary said, or {@code null} when it was not read. */
	public @Nullable TrialSummaryEvidence trialSummary() {
		return trialSummary;
	}

	/** The CT packages a Trial Summary states, the rows stating each, and the values not taken. */
	public record TrialSummaryEvidence(List<String> packageIds, Map<String, String> evidence, List<String> ignored) {

		public static final TrialSummaryEvidence EMPTY = new TrialSummaryEvidence(List.of(), Map.of(), List.of());

		public TrialSummaryEvidence {
			packageIds = List.copyOf(packageIds);
			evidence = Map.copyOf(evidence);
			ignored = List.copyOf(ignored);
		}

		public String evidenceFor(String aPackageId) {
			return evidence.getOrDefault(aPackageId, "");
		}
	}
}
