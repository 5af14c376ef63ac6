package net.ralsania.datatable.metadata;

import org.jspecify.annotations.Nullable;

/**
 * One entry of an {@link ICodeList}: a coded value and its decode.
 */
public interface ICodelistEntry
{
	@Nullable
	String getCodeValue();

	@Nullable
	String getDecodeValue();
}
