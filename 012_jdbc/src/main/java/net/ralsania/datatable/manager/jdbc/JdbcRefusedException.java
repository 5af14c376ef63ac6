package net.ralsania.datatable.manager.jdbc;

import java.io.IOException;

/** An operation was refused, e.g. a read qualifying more rows than the configured threshold. */
public class JdbcRefusedException extends IOException {

	private static final long serialVersionUID = 1L;

	/** Ctor. */
	public JdbcRefusedException(String aMessage) {
		// Being an IOException, a refusal passes through the same throws clauses as read failures.
		super(aMessage);
	}

	/** Ctor with cause. */
	public JdbcRefusedException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

}
