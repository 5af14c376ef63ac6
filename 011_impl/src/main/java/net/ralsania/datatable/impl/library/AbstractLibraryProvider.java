package net.ralsania.datatable.impl.library;

import net.ralsania.datatable.library.ILibraryProvider;

/**
 * Abstract implementation for a DataLibraryProvider.
 *
 */
public abstract class AbstractLibraryProvider implements ILibraryProvider {
    /**
     * Both stay null until a subclass sets them.
     */
    private String name;
    private String description;

    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param aName     the name
     */
    protected final void setName(String aName) {
        // The setters are final so subclasses cannot change how the values are stored.
        name = aName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     * @param aDescription     the description
     */
    protected final void setDescription(String aDescription) {
        description = aDescription;
    }

}
