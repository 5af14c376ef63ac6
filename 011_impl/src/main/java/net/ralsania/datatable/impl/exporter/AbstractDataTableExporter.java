package net.ralsania.datatable.impl.exporter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.ExportProgressEvent.EventType;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.exporter.IExportProgressListener;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Abstract base class for {@link IDataTableExporter} implementations.
 */
public abstract class AbstractDataTableExporter implements IDataTableExporter {

  /**
   * A list of properties relevant for the export.
   */
  protected List<Property> exportProperties;

  @Getter
  @Setter
  private @Nullable IExportProgressListener exportProgressListener;

  /**
   * Default constructor.
   *
   * @param aExportProperties A list of properties relevant for the export.
   */
  protected AbstractDataTableExporter(List<Property> aExportProperties) {
    exportProperties = aExportProperties;
  }

  /**
   * Default constructor without properties.
   */
  protected AbstractDataTableExporter() {
    this(Collections.emptyList());
  }

  /**
   * Get the list of properties relevant for the export.
   *
   * @return {@link #exportProperties} if it's not <code>null</code>, an empty {@link List} otherwise; never
   *         <code>null</code>
   */
  public List<Property> getExportProperties() {
    // The field is protected and can be set to null, so this getter never hands out null.
    return exportProperties != null ? exportProperties : Collections.emptyList();
  }

  /**
   * Return <code>aValue</code>, unless it is <code>null</code>, then the default value is used.
   *
   * @param aProperty The relevant property.
   * @param aValue The value.
   *
   * @return <code>aValue</code>, or the default value of <code>aProperty</code> if <code>aValue</code> is <code>null</code>.
   */
  protected String getStringValue(Property aProperty, @Nullable String aValue) {
    return aValue != null ? aValue : aProperty.defaultValue();
  }

  /**
   * If <code>aValue</code> can be parsed to a {@link Boolean} value, this value is returned. Otherwise, the default value is parsed.
   *
   * @param aProperty The relevant property.
   * @param aValue The value.
   *
   * @return The parsed <code>aValue</code> if it is "true" or "false" (ignoring case), else the parsed default value of
   *         <code>aProperty</code>.
   */
  protected boolean getBooleanValue(Property aProperty, @Nullable String aValue) {
    // Blank counts like null. Any text other than "true" or "false" falls back to the default
    // instead of failing.
    if (aValue != null && !aValue.isBlank()) {
      if (aValue.equalsIgnoreCase("true")) {
        return true;
      } else if (aValue.equalsIgnoreCase("false")) {
        return false;
      }
    }
    // Boolean.parseBoolean yields false for any default other than "true" (ignoring case),
    // including null.
    return Boolean.parseBoolean(aProperty.defaultValue());
  }

  /**
   * Integer value of a property.
   *
   * @param aProperty The relevant property.
   * @param aValue The string value to interpret the integer value from, may be <code>null</code> or <code>blank</code>, in which
   *          case the property's default value is used; a decimal form is converted via {@link Double} and truncated
   *
   * @return The resulting integer value.
   *
   * @throws IllegalArgumentException if the value is not a finite number or lies outside the Long-Range
   */
  protected long getLongValue(Property aProperty, @Nullable String aValue) {
    if (CDT.isBlankOrNull(aValue)) {
      // The default must itself be a plain integer; otherwise Long.parseLong throws
      // NumberFormatException.
      return Long.parseLong(aProperty.defaultValue());
    }
    try {
      // Plain integers take this path. Forms like "2.0" or "1e3" fall through to the double path.
      return Long.parseLong(aValue);
    } catch (NumberFormatException e) {
      // not directly a long - check if it's some sort of decimal value that "looks like" an integer
      double dbl;
      try {
        dbl = Double.parseDouble(aValue);
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Property \"" + aProperty.name() + "\" has invalid value \"" + aValue
            + "\" — must be a finite integer within Long range", ex);

      }
      // not a finite number or out of range -> fail fast
      if (!Double.isFinite(dbl) || dbl < Long.MIN_VALUE || dbl >= Long.MAX_VALUE) {
        throw new IllegalArgumentException("Property \"" + aProperty.name() + "\" has invalid value \"" + aValue
            + "\" — must be a finite integer within Long range");
      }
      // The upper bound above uses >= because Long.MAX_VALUE as a double is 2^63, one past the
      // range. The cast truncates toward zero: "2.9" gives 2, "-2.9" gives -2, "1e3" gives 1000.
      return (long) dbl;
    }
  }

  /**
   * Alternative {@link #getStringValue(Property, String) getter} for a string that consists of a comma separated list.
   *
   * @param aProperty The relevant property.
   * @param aValue The value.
   *
   * @return A {@link List} of the comma separated parts.
   */
  protected List<String> getListValue(Property aProperty, @Nullable String aValue) {
    if (aValue == null || aValue.isBlank()) {
      // String.split keeps inner empty parts but drops trailing ones and does not trim: "a,,b"
      // gives [a, "", b], "a,b," gives [a, b], "a, b" keeps " b". The list is fixed-size.
      return Arrays.asList(aProperty.defaultValue().split(","));
    } else {
      return Arrays.asList(aValue.split(","));
    }
  }

  /**
   * Fire a progress event, if a {@link IExportProgressListener} is set.
   *
   * @param aTable The data table that is currently exported, may be <code>null</code>.
   * @param aType The "type" of the event, see {@link EventType}.
   * @param aExportedRows The number of already exported rows.
   *
   * @return The listener's answer that tells the exporter how to proceed:
   *         <ul>
   *         <li>0: The exporter shall continue working (also returned if no listener is set)</li>
   *         <li>any other value: The export shall be aborted.</li>
   *         </ul>
   */
  protected int fireEvent(final IDataTable aTable, final EventType aType, long aExportedRows) {
    if (exportProgressListener == null) {
      return 0;
    } else {
      // -1 tells the listener the total is unknown when no table is given.
      long totalRows = aTable != null ? aTable.getRowCount() : -1;
      ExportProgressEvent evt = new ExportProgressEvent(aType, aExportedRows, totalRows);
      return exportProgressListener.progressUpdate(evt);
    }
  }

  /**
   * Like {@link #fireEvent(IDataTable, EventType, long)}, but throws an {@link IOException}, if the user aborted the export.
   *
   * @param aTable The data table that is currently exported, may be <code>null</code>.
   * @param aType The "type" of the event, see {@link EventType}.
   * @param aExportedRows The number of already exported rows.
   *
   * @throws IOException If the user aborted the export.
   */
  protected void fireEventAndFailOnAbort(final IDataTable aTable, final EventType aType, long aExportedRows) throws IOException {
    final int res = fireEvent(aTable, aType, aExportedRows);
    // Every non-zero listener answer aborts, not only a particular code.
    if (res != 0) {
      throw new IOException("User aborted!");
    }
  }

  /**
   * Fire an {@link EventType#EXPORT_STARTED export-started} event and fail fast on abort.
   *
   * <p>If the listener throws or asks to abort, an {@link EventType#EXPORT_FAILED export-failed} event is fired via
   * {@link #fireFailedGuarded} before the exception is rethrown.
   *
   * @param aTable The data table that is about to be exported.
   *
   * @throws IOException If the user aborted the export.
   */
  protected void fireStartEventAndFailOnAbort(final IDataTable aTable) throws IOException {
    int res;
    try {
      // A listener exception here is reported as a failed export before it propagates.
      res = fireEvent(aTable, EventType.EXPORT_STARTED, 0);
    } catch (RuntimeException startEx) {
      // listener failed on the start event: report the failure (guarded) and re-throw the listener's exception unchanged
      fireFailedGuarded(aTable, startEx);
      throw startEx;
    }
    if (res != 0) {
      IOException abort = new IOException("User aborted!");
      // The failed event goes out before the throw, so the listener sees the aborted start as a
      // failure.
      fireFailedGuarded(aTable, abort);
      throw abort;
    }
  }

  /**
   * Fire an {@link EventType#EXPORT_FAILED failed} event on a best-effort basis: a runtime exception thrown by the listener
   * is not propagated but added as suppressed exception to {@code aOriginal}, so a broken progress listener cannot mask it.
   *
   * @param aTable The data table the export is working on.
   * @param aOriginal The exception that caused the export to fail; receives any event failure as suppressed exception.
   */
  private void fireFailedGuarded(final IDataTable aTable, final Throwable aOriginal) {
    try {
      fireEvent(aTable, EventType.EXPORT_FAILED, 0);
    } catch (RuntimeException evtEx) {
      // a broken progress listener must never mask the original failure; its exception stays only a suppressed secondary
      if (evtEx != aOriginal) {
        aOriginal.addSuppressed(evtEx);
      }
    }
  }

}
