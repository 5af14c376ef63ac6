package net.ralsania.datatable.manager.local.define;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.cdisc.define.DefineXmlBuilder;

/** The va:ResolutionTodo registry: one dataset's typed findings. */
final class DefineTodos {

	/** How many key values a todo names inline. */
	static final int NAMED_KEYS = 5;
	/** Each inline key is capped at this length. */
	static final int KEY_LENGTH = 40;

	private final Set<DefineTodo> todos = new LinkedHashSet<>();

	void add(DefineTodo aTodo) {
		todos.add(aTodo);
	}

	/**
	 * Adds a child builder's findings, re-homing metadata-version todos with an empty OID to the given
	 * MetaDataVersion OID.
	 */
	void addAll(Collection<DefineTodo> aTodos, String aMdvOid) {
		for (DefineTodo t : aTodos) {
			add(t.kind() == DefineXmlBuilder.NoteKind.METADATA_VERSION && "".equals(t.oid())
					? new DefineTodo(t.kind(), aMdvOid, t.text()) : t);
		}
	}

	void clear() {
		todos.clear();
	}

	List<DefineTodo> all() {
		// A snapshot: later adds or a clear do not show in the returned list.
		return List.copyOf(todos);
	}

	/** The todos' texts grouped by their note key, in insertion order. */
	Map<DefineXmlBuilder.NoteKey, List<String>> notes() {
		Map<DefineXmlBuilder.NoteKey, List<String>> notes = new LinkedHashMap<>();
		for (DefineTodo t : todos)
			notes.computeIfAbsent(t.key(), key -> new ArrayList<>()).add(t.text());
		return notes;
	}

	List<String> bullets() {
		List<String> bullets = new ArrayList<>(todos.size());
		for (DefineTodo t : todos)
			bullets.add(t.bullet());
		return bullets;
	}

	/**
	 * The first five key values, each capped at {@link #KEY_LENGTH} chars; over five, the overflow count.
	 */
	static String firstKeys(List<String> aKeys) {
		List<String> shown = new ArrayList<>(NAMED_KEYS);
		// Fewer than five keys are all shown; an empty list yields an empty string.
		for (String key : aKeys.subList(0, Math.min(NAMED_KEYS, aKeys.size()))) {
			// A 45-char key keeps its first 40 chars plus an ellipsis. With 7 keys, five are
			// named, followed by " and 2 more".
			shown.add(key.length() > KEY_LENGTH ? key.substring(0, KEY_LENGTH) + "…" : key);
		}
		String named = String.join(", ", shown);
		return aKeys.size() > NAMED_KEYS
			? named + " and " + (aKeys.size() - NAMED_KEYS) + " more" : named;
	}

	static String count(int aCount, String aSingular, String aPlural) {
		// Only exactly 1 takes the singular: "0 rows", "1 row", "2 rows".
		return aCount + " " + (aCount == 1 ? aSingular : aPlural);
	}
}
