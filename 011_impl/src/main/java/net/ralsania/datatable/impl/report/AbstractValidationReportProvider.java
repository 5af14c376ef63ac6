package net.ralsania.datatable.impl.report;

import net.ralsania.datatable.impl.io.AbstractGenericProvider;
import net.ralsania.datatable.report.IValidationReportProvider;
import net.ralsania.datatable.report.ValidationReport;

/**
 * Abstract base for {@link net.ralsania.datatable.report.IValidationReportProvider} implementations.
 */
public abstract class AbstractValidationReportProvider extends AbstractGenericProvider<ValidationReport>
        implements IValidationReportProvider {
}
