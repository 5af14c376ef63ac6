package net.ralsania.datatable.report.p21.xlsx;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import net.ralsania.datatable.impl.report.XlsxSheetNames;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.report.IValidationReportProvider;
import net.ralsania.datatable.report.IValidationReportSupplier;

import org.jspecify.annotations.Nullable;

/**
 * This supplier creates a {@link P21ExcelValidationReportProvider} if the
 * {@link FileInfo} instance matches, or, without one, if the file looks like a
 * P21 Excel report.
 */
public class P21ExcelValidationReportSupplier implements IValidationReportSupplier {

	private static final System.Logger LOGGER = System.getLogger(P21ExcelValidationReportSupplier.class.getName());

	private static final String ID_P21_EXCEL = "8a81d851-4bcd-4b0f-a8ca-7f3c6bbb28fb";

	/**
	 * File info for this report type.
	 */
	public static final FileInfo FI_P21_EXCEL = FileInfo.createFor("xlsx", "p21 Excel Report", ID_P21_EXCEL);

	/**
	 * Creates a new provider to read P21 Excel reports.
	 */
	public P21ExcelValidationReportSupplier() {
		// empty
	}

	/** {@inheritDoc} */
	public List<FileInfo> getSupportedFileInfos() {
		return List.of(FI_P21_EXCEL);
	}

	/** {@inheritDoc} */
	public boolean canProvideFor(final URI aUri, final @Nullable FileInfo aFileInfo) {
		if (aFileInfo != null) {
			// A given FileInfo decides alone, and no sniffing happens then, even for other xlsx
			// file infos.
			return aFileInfo.equals(FI_P21_EXCEL);
		}
		/*
		 * An .xlsx file is sniffed by its sheet names. When they cannot be read,
		 * the file is admitted anyway and the provider reports the problem.
		 */
		final var path = aUri.getPath();
		// Only paths ending in .xlsx, in any case, are sniffed. A URI without a path is never
		// claimed.
		if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
			try {
				return isP21Workbook(XlsxSheetNames.read(aUri));
			}
			catch (final IOException ex) {
				LOGGER.log(System.Logger.Level.DEBUG, "Cannot sniff the sheet names of " + aUri + ": " + ex);
				// Returning true lets the provider report the read error instead of leaving the
				// file without any provider.
				return true;
			}
		}
		return false;
	}

	/**
	 * Does {@code aSheetNames} describe a P21 Excel workbook? Requires the
	 * {@code Details} sheet and none of the two known foreign markers.
	 *
	 * @param aSheetNames
	 *   the workbook's tab names in document order
	 * @return {@code true} when the P21 provider is the matching one
	 */
	public static boolean isP21Workbook(final List<String> aSheetNames) {
		// The two extra checks keep this supplier off workbooks that have a Details sheet but also
		// a marker sheet of another report format.
		return XlsxSheetNames.contains(aSheetNames, "Details") && !XlsxSheetNames.contains(aSheetNames, "Issue Details")
				&& !XlsxSheetNames.contains(aSheetNames, "Conformance Details");
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable IValidationReportProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		if (!canProvideFor(aUri, aFileInfo)) {
			return null;
		}
		return new P21ExcelValidationReportProvider();
	}
}
