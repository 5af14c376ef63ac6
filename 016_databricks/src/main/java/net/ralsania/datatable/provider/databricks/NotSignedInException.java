package net.ralsania.datatable.provider.databricks;

import java.io.IOException;

/**
 * The workspace ({@code host[:port]}, named in the message) has no (more) valid sign-in: signing in again is the
 * cure, a retry is not.
 */
public class NotSignedInException extends IOException {

	private static final long serialVersionUID = 1L;

	public NotSignedInException(String aWorkspace, String aMessage) {
		super(aMessage);
	}

	public NotSignedInException(String aWorkspace, String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
