package net.ralsania.datatable.report.core.json;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.io.AbstractGenericSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.report.IValidationReportProvider;
import net.ralsania.datatable.report.IValidationReportSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Supplies a {@link CdiscCoreValidationReportProvider} for a CDISC CORE / coreJ JSON report: for its
 * {@link #FI_CDISC_JSON}, or without a file info for a path ending in {@code .json}.
 */
public class CdiscCoreValidationReportSupplier extends AbstractGenericSupplier<IValidationReportProvider>
    implements IValidationReportSupplier {

  private static final String ID_CDISC_JSON = "f055c3a6-4714-44fa-931a-d69a8e77bb97";

  /** File info for the CDISC CORE JSON report format (v1 and coreJ v2). */
  public static final FileInfo FI_CDISC_JSON = FileInfo.createFor("json", "CDISC CORE JSON Report", ID_CDISC_JSON);

  public CdiscCoreValidationReportSupplier() {
    super(List.of(FI_CDISC_JSON));
  }

  @Override
  public @Nullable IValidationReportProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
    return canProvideFor(aUri, aFileInfo) ? new CdiscCoreValidationReportProvider() : null;
  }
}
