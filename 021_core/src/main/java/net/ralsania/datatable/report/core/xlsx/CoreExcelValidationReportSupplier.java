package net.ralsania.datatable.report.core.xlsx;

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
 * Recognises a CDISC CORE / coreJ Excel report: a {@code .xlsx} workbook carrying the Core
 * report's headered data sheets. Without an explicit {@link FileInfo},
 * {@link #canProvideFor(URI, FileInfo)} reads the workbook's sheet names and looks for the
 * {@value #SHEET_ISSUE_DETAILS} or {@value #SHEET_CONFORMANCE_DETAILS} sheet.
 */
public class CoreExcelValidationReportSupplier implements IValidationReportSupplier
{
	private static final System.Logger LOGGER = System.getLogger(CoreExcelValidationReportSupplier.class.getName());

	private static final String ID_CORE_EXCEL = "3f4b9d5e-2a7c-4c1e-9f6a-5d8b1c2e7a90";

	/** File info for the CDISC CORE / coreJ Excel report format (xlsx). */
	public static final FileInfo FI_CORE_EXCEL = FileInfo.createFor("xlsx", "CDISC CORE Excel Report", ID_CORE_EXCEL);

	/** The workbook's main issue-data sheet. */
	static final String SHEET_ISSUE_DETAILS = "Issue Details";

	/** The conformance metadata sheet. */
	static final String SHEET_CONFORMANCE_DETAILS = "Conformance Details";

	public List<FileInfo> getSupportedFileInfos()
	{
		return List.of(FI_CORE_EXCEL);
	}

	public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo)
	{
		if (aFileInfo != null)
		{
			// An explicit FileInfo decides on its own, and no content check is made.
			return aFileInfo.equals(FI_CORE_EXCEL);
		}

		String path = aUri.getPath();
		// Only paths ending in ".xlsx", in any case, are sniffed. A URI without a path, such as an
		// opaque one, is rejected.
		if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".xlsx"))
		{
			// Read the real sheet names rather than relying on the file name.
			try
			{
				// An unreadable workbook counts as not recognised. The cause is logged only at
				// DEBUG.
				return isCoreWorkbook(XlsxSheetNames.read(aUri));
			}
			catch (IOException ex)
			{
				LOGGER.log(System.Logger.Level.DEBUG, "Cannot sniff the sheet names of " + aUri + ": " + ex);
				return false;
			}
		}
		return false;
	}

	/** The content check: a Core Excel workbook carries either core sheet. */
	public static boolean isCoreWorkbook(List<String> aSheetNames)
	{
		// Either sheet is enough to be recognised. Loading through the provider still needs the
		// Issue Details sheet.
		return XlsxSheetNames.contains(aSheetNames, SHEET_ISSUE_DETAILS)
			|| XlsxSheetNames.contains(aSheetNames, SHEET_CONFORMANCE_DETAILS);
	}

	@Override
	public @Nullable IValidationReportProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo)
	{
		// The same check as canProvideFor, so the workbook's sheet names may be read again here.
		if (!canProvideFor(aUri, aFileInfo))
		{
			return null;
		}
		return new CoreExcelValidationReportProvider();
	}
}
