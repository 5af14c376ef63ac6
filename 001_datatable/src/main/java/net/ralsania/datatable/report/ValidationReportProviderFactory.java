/*
 * Gives a shared validation-report provider factory, set up by its parent with the report supplier
 * interface, and creates it lazily.
 */
package net.ralsania.datatable.report;

import net.ralsania.datatable.io.GenericProviderFactory;

public class ValidationReportProviderFactory
  extends GenericProviderFactory<IValidationReportSupplier, IValidationReportProvider, ValidationReport> {

  /**
   * The JVM loads this class only when getFactory first reads it, so INSTANCE is created once,
   * without explicit locking.
   */
  private static final class Holder {

    static final ValidationReportProviderFactory INSTANCE = new ValidationReportProviderFactory();
  }

  public static ValidationReportProviderFactory getFactory() {

    return Holder.INSTANCE;
  }

  public ValidationReportProviderFactory() {

    super(IValidationReportSupplier.class);
  }
}
