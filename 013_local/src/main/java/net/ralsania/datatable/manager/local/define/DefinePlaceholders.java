package net.ralsania.datatable.manager.local.define;

/**
 * The placeholder texts this package writes where the source metadata has nothing to
 * carry; each one written is backed by a to-do note ({@link DefineTodo}).
 */
final class DefinePlaceholders {

    /** The def:Structure fallback for a data set with no key variables. */
    static final String STRUCTURE = "One record per [to be completed]";

    /**
     * This class holds constants only and is never instantiated.
     */
    private DefinePlaceholders() {
    }
}
