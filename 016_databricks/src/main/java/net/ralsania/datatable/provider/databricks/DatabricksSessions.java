package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application-wide registry of signed-in Databricks workspaces, keyed by the registry key
 * {@code host[:port]}.
 *
 * <p>
 * Opening a table of a workspace without a registered session fails with a
 * {@link NotSignedInException}.
 * </p>
 */
public final class DatabricksSessions {

	private static final Map<String, DatabricksSession> SESSIONS = new ConcurrentHashMap<>();

	private DatabricksSessions() { /* static holder */ }

	/** Registers (or replaces) a session; a replaced session is closed. */
	public static void register(
		DatabricksSession aSession
	) {
		Objects.requireNonNull(aSession, "session");
		// put comes first, so the new session is visible before the old one is closed.
		// Re-registering the same instance does not close it.
		var old = SESSIONS.put(aSession.getAuthority(), aSession);
		if (old != null && old != aSession) {
			old.close();
		}
	}

	/** The session of a workspace, if signed in (<code>aAuthority</code>=registry key). */
	public static Optional<DatabricksSession> find(
		String aAuthority
	) {
		// Keys are stored lower-case, so lookups here and in remove() ignore the case of the
		// caller's text.
		return Optional.ofNullable(SESSIONS.get(aAuthority.toLowerCase(Locale.ROOT)));
	}

	/**
	 * The session for a URI's workspace.
	 *
	 * @throws NotSignedInException if the workspace was not signed in
	 */
	public static DatabricksSession require(
		URI aUri
	) throws NotSignedInException {
		// The same key derivation as at registration, so any casing of the URI's host finds the
		// session.
		var key = DatabricksSession.authorityOf(aUri);
		var s = SESSIONS.get(key);
		if (s == null) {
			throw new NotSignedInException(key, "Not signed in to Databricks workspace " + key
				+ ". Sign in to open " + aUri + ".");
		}
		return s;
	}

	/** Signs out of a workspace; <code>true</code> if a session existed. */
	public static boolean remove(
		String aAuthority
	) {
		var s = SESSIONS.remove(aAuthority.toLowerCase(Locale.ROOT));
		if (s != null) {
			s.close();
			return true;
		}
		return false;
	}

	/** The registry keys of all signed-in workspaces, sorted. */
	public static List<String> workspaces() {
		return SESSIONS.keySet().stream().sorted().toList();
	}

	/** Lets every session forget its TLS sessions - new handshakes need fresh clients. */
	public static void forgetTlsSessions() {
		// Iteration over the ConcurrentHashMap is weakly consistent, so a session registered
		// during this call may be skipped.
		SESSIONS.values().forEach(DatabricksSession::forgetTlsSessions);
	}

	/** Signs out of all workspaces. */
	public static void clear() {
		// Each key goes through remove(), so every removed session is also closed.
		for (var k : List.copyOf(SESSIONS.keySet())) {
			remove(k);
		}
	}
}
