package net.ralsania.datatable.report.core.json;

import java.io.IOException;

/**
 * A v2 report does not follow the expected layout (see
 * {@link CoreJV2ReportReader}).
 */
public class V2ReportFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Messages built by CoreJV2ReportReader already carry its "v2 report: " prefix.
     */
    public V2ReportFormatException(String aMessage) {
        super(aMessage);
    }
}
