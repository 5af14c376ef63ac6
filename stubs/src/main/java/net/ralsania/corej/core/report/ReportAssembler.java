// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.report;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/** Assembles the report sections of a run; the stand-in keeps the conformance details, the one section read back. */
public final class ReportAssembler {

	private final Map<String, @Nullable Object> conformance = new LinkedHashMap<>();

	public ReportAssembler report(ValidationReport aReport) {
		return this;
	}

	public ReportAssembler conformance(@Nullable Map<String, @Nullable Object> aConformance) {
		if (aConformance != null) {
			conformance.putAll(aConformance);
		}
		return this;
	}

	public Sections sections() {
		return new Sections(new LinkedHashMap<>(conformance));
	}

	/** The assembled sections. */
	public record Sections(Map<String, @Nullable Object> conformanceDetails) {
	}

	/** One validated dataset as the report's dataset details list it. */
	public record DatasetInfo(String domain, @Nullable String filename, @Nullable String label, @Nullable String path,
			@Nullable String modificationDate, @Nullable Double sizeKb, @Nullable Long length, @Nullable Long columns) {
	}
}
