package net.ralsania.datatable.edit;

/**
 * Listener contract for an {@link EditLayer}.
 */
@FunctionalInterface
public interface EditLayerListener {
    /**
     * Called once per change. With a single abstract method, a lambda can serve as listener.
     */
    void editLayerChanged(EditLayerEvent event);
}
