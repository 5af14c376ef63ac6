package net.ralsania.datatable.manager.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accumulator of a SQL text with its bind variables.
 */
public final class Sql {

    /**
     * Neutral fragment that matches everything.
     */
    public static final String TRUE = "1=1";

    /**
     * Neutral fragment that matches nothing — complement of {@link #TRUE}.
     */
    public static final String FALSE = "1=0";

    private final StringBuilder text = new StringBuilder();
    private final List<Object> binds = new ArrayList<>();

    public Sql() {
        // empty
    }

    public Sql(String aText) {
        text.append(aText);
    }

    public Sql append(String aText) {
        text.append(aText);
        return this;
    }

    /**
     * The placeholder and the value are added together, so the n-th ? in the text lines up with
     * the n-th bind. Text passed to append must therefore carry no ? of its own.
     */
    public Sql bind(Object aValue) {
        text.append('?');
        binds.add(aValue);
        return this;
    }

    public Sql append(Sql aOther) {
        text.append(aOther.text);
        // The other fragment's binds follow this one's, matching the order of their placeholders
        // in the joined text.
        binds.addAll(aOther.binds);
        return this;
    }

    /**
     * @return whether this fragment is the neutral {@code 1=1}
     */
    public boolean isTrue() {
        // Only the exact text with no binds counts; "(1=1)" or "1 = 1" do not.
        return binds.isEmpty() && TRUE.contentEquals(text);
    }

    /**
     * @return whether this fragment is the neutral {@code 1=0}
     */
    public boolean isFalse() {
        return binds.isEmpty() && FALSE.contentEquals(text);
    }

    public String text() {
        return text.toString();
    }

    public List<Object> binds() {
        // Read-only view that also shows binds added later.
        return Collections.unmodifiableList(binds);
    }

    @Override
    public String toString() {
        return text + " " + binds;
    }
}
