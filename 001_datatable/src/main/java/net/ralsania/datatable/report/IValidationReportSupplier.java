package net.ralsania.datatable.report;

import net.ralsania.datatable.io.IGenericSupplier;

/**
 * Supplies the {@link IValidationReportProvider} that can read a given report file; found by
 * {@link ValidationReportProviderFactory}.
 */
public interface IValidationReportSupplier extends IGenericSupplier<IValidationReportProvider> {
    // empty
}
