package net.ralsania.datatable.dictionary.house;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Level-scoped hierarchy of terms: for each level, the terms of that level are
 * mapped, per parent level, to their admissible parent terms. A term is on a
 * path to a parent when the parent is listed directly for the term at the
 * parent's level, or is reachable by climbing through intermediate levels.
 */
final class LevelScopedHierarchy {

    static final LevelScopedHierarchy EMPTY = new LevelScopedHierarchy(Map.of());

    /** upward safety bound on the ancestor walk. */
    private static final int MAX_CHAIN = 8;

    /** level -> parent level -> case-sensitive term -> admissible parent terms. */
    private final Map<String, Map<String, Map<String, List<String>>>> exact;

    private volatile @Nullable Map<String, Map<String, Map<String, List<String>>>> folded;
    private final Object foldLock = new Object();

    private LevelScopedHierarchy(Map<String, Map<String, Map<String, List<String>>>> exact) {
        this.exact = exact;
    }

    /** Reads the hierarchy, interning terms into the caller's canonical pool
     * so one String instance is shared per spelling. */
    static LevelScopedHierarchy read(@Nullable JsonNode hierarchy, Map<String, String> canonicals) {
        if (hierarchy == null || !hierarchy.isObject()) {
            return EMPTY;
        }
        Map<String, Map<String, Map<String, List<String>>>> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> level : hierarchy.properties()) {
            Map<String, Map<String, List<String>>> byParent = readLevel(level.getValue(), canonicals);
            if (!byParent.isEmpty()) {
                out.put(level.getKey(), byParent);
            }
        }
        // Input with no usable entries shares EMPTY rather than creating a new empty instance.
        return out.isEmpty() ? EMPTY : new LevelScopedHierarchy(out);
    }

    private static Map<String, Map<String, List<String>>> readLevel(JsonNode levelNode, Map<String, String> canonicals) {
        Map<String, Map<String, List<String>>> byParent = new LinkedHashMap<>();
        if (!levelNode.isObject()) {
            return byParent;
        }
        for (Map.Entry<String, JsonNode> entry : levelNode.properties()) {
            if (!entry.getValue().isObject()) {
                continue;
            }
            String key = canonical(canonicals, entry.getKey());
            for (Map.Entry<String, JsonNode> parent : entry.getValue().properties()) {
                List<String> terms = new ArrayList<>();
                if (parent.getValue().isArray()) {
                    for (JsonNode term : parent.getValue()) {
                        if (term.isTextual()) {
                            terms.add(canonical(canonicals, term.asText()));
                        }
                    }
                }
                if (!terms.isEmpty()) {
                    // The JSON shape term -> parent level -> parents is transposed to parent level
                    // -> term -> parents. Lists with no textual entries are not stored.
                    byParent.computeIfAbsent(parent.getKey(), s -> new HashMap<>()).put(key, List.copyOf(terms));
                }
            }
        }
        return byParent;
    }

    static String canonical(Map<String, String> canonicals, String text) {
        // The first spelling seen becomes the canonical instance, and later equal strings return
        // it.
        String prior = canonicals.putIfAbsent(text, text);
        return prior == null ? text : prior;
    }

    boolean isEmpty() {
        return exact.isEmpty();
    }

    boolean hasLevel(String level) {
        return exact.containsKey(level);
    }

    /** Whether {@code term} (at {@code termLevel}) has {@code parent} (at
     * {@code parentLevel}) among its ancestors, directly or through
     * intermediate levels. */
    boolean onPath(String termLevel, String term, String parentLevel, String parent, boolean caseSensitive) {
        // Both query terms are folded the same way as the index, so "oak" and "Oak" match "OAK".
        return caseSensitive
                ? onPath(exact, termLevel, term, parentLevel, parent, 0, null)
                : onPath(folded(), termLevel, upper(term), parentLevel, upper(parent), 0, null);
    }

    /** parentVisited is shared across one recursion tree (null at the top,
     * allocated only when the ancestor walk is needed), so each intermediate
     * level/term node is climbed at most once per query. */
    private static boolean onPath(Map<String, Map<String, Map<String, List<String>>>> index,
            String level, String key, String parentLevel, String parent, int depth,
            @Nullable Set<String> parentVisited) {
        Map<String, Map<String, List<String>>> byParent = index.get(level);
        // Depth starts at 0, so at most MAX_CHAIN + 1 levels are examined. This also ends a climb
        // through a cycle of levels.
        if (byParent == null || depth > MAX_CHAIN) {
            return false;
        }
        // When this level lists the wanted parent level at all, the answer rests on the direct
        // entry alone and no climb is tried, even if the term is missing there.
        Map<String, List<String>> direct = byParent.get(parentLevel);
        if (direct != null) {
            List<String> terms = direct.get(key);
            return terms != null && terms.contains(parent);
        }
        // The set is created only when a climb is needed, and is then passed down so each
        // level/term node is expanded at most once per query.
        Set<String> visited = parentVisited != null ? parentVisited : new HashSet<>();
        // Visited keys join level and term with a NUL so that, for example, level "ab" with term
        // "c" and level "a" with term "bc" stay distinct.
        if (!visited.add(level + "\0" + key)) {
            return false;
        }
        for (Map.Entry<String, Map<String, List<String>>> via : byParent.entrySet()) {
            for (String ancestor : via.getValue().getOrDefault(key, List.of())) {
                if (onPath(index, via.getKey(), ancestor, parentLevel, parent, depth + 1, visited)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, Map<String, Map<String, List<String>>>> folded() {
        // Double-checked lazy build. The field is volatile, so a thread that sees it non-null also
        // sees the complete map, and fold runs at most once.
        Map<String, Map<String, Map<String, List<String>>>> f = folded;
        if (f == null) {
            synchronized (foldLock) {
                f = folded;
                if (f == null) {
                    f = fold(exact);
                    folded = f;
                }
            }
        }
        return f;
    }

    private static Map<String, Map<String, Map<String, List<String>>>> fold(
            Map<String, Map<String, Map<String, List<String>>>> exact) {
        // a private memo rather than the canonical pool, so that one
        // upper-case String instance is shared per spelling
        Map<String, String> upper = new HashMap<>();
        Map<String, Map<String, Map<String, List<String>>>> out = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, List<String>>>> level : exact.entrySet()) {
            Map<String, Map<String, List<String>>> byParent = new HashMap<>();
            for (Map.Entry<String, Map<String, List<String>>> parent : level.getValue().entrySet()) {
                Map<String, Set<String>> merged = new HashMap<>();
                for (Map.Entry<String, List<String>> e : parent.getValue().entrySet()) {
                    // Keys that differ only by case merge into one entry. The set drops parents
                    // that become duplicates after folding, so "Oak" -> [Ash] and "OAK" -> [ASH]
                    // give "OAK" -> [ASH].
                    Set<String> terms = merged.computeIfAbsent(upper(upper, e.getKey()), s -> new LinkedHashSet<>());
                    e.getValue().forEach(t -> terms.add(upper(upper, t)));
                }
                Map<String, List<String>> lists = new HashMap<>();
                merged.forEach((k, v) -> lists.put(k, List.copyOf(v)));
                byParent.put(parent.getKey(), lists);
            }
            out.put(level.getKey(), byParent);
        }
        return out;
    }

    private static String upper(String s) {
        // Locale.ROOT keeps folding independent of the default locale, which could otherwise map
        // letters such as 'i' differently.
        return s.toUpperCase(Locale.ROOT);
    }

    /** The memo makes every occurrence of a spelling share one upper-case
     * instance instead of a fresh String per toUpperCase call. */
    private static String upper(Map<String, String> memo, String s) {
        String known = memo.get(s);
        if (known != null) {
            return known;
        }
        String folded = upper(s);
        // When another spelling already folded to the same text, that instance is reused. For
        // example, "oak" and "Oak" both return one "OAK".
        String instance = memo.get(folded);
        if (instance == null) {
            instance = folded;
            memo.put(folded, folded);
        }
        memo.put(s, instance);
        return instance;
    }

}
