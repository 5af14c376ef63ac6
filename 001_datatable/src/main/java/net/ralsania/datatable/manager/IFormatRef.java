package net.ralsania.datatable.manager;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A format spec as it is represented in the GUI.
 * <p>
 * This reference is passed around in the GUI context.
 * High performance is not mandatory.
 */
public interface IFormatRef
{
	/**
	 * Return the manager which created this instance.
	 * 
	 * @return the {@link IDataTableManager} which has created this instance, never <code>null</code>.
	 */
	public IDataTableManager getManager();

	/**
	 * Determines the name of this format.
	 * 
	 * @return the name as {@link String}, never <code>null</code> or empty.
	 */
	public String getName();

	/**
	 * Determines the label of the format.
	 * 
	 * @return the label as {@code String} or {@code null}.
	 */
	public @Nullable String getLabel();

	/**
	 * Flag whether the format is numeric or represented by a character type.
	 * 
	 * @return <code>true</code> if the format is numeric,
	 * <code>false</code> if it is character type.
	 */
	public boolean isRealMapping();

	/**
	 * Gets the amount of mappings for this format.
	 * @return a number &gt;= 0.
	 */
	public int getMappingsCount();

	/**
	 * Flag whether the format has only few distinct mappings.
	 * 
	 * @return <code>true</code> if the format has few distinct mappings,
	 * <code>false</code> otherwise.
	 */
	public boolean isCategorical();

	/**
	 * Gives some additional data about the format.
	 * 
	 * @param aKey is the key to retrieve the data from.
	 * @return the additional data or <code>null</code> if not found.
	 */
	default public @Nullable String getMetaData(String aKey)
	{
		// No extra data by default. A null result means the key is unknown, so callers must not
		// treat null as an empty value.
		return null;
	}

	/**
	 * Gets the keys for all stored {@link #getMetaData(String)}.
	 * @return a list with all keys, never null.
	 */
	default List<String> getMetaDataKeys()
	{
		// Empty by default, consistent with getMetaData returning null for every key. An
		// implementation that overrides one of the two should override the other to keep them in
		// step.
		return List.of();
	}
}
