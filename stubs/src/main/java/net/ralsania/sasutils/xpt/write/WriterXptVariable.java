// Stand-in replacement of the maker's library net.ralsania.sasutils for this project (only what the project calls).
package net.ralsania.sasutils.xpt.write;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/** One variable of a {@link WriterXpt} member: name, type and width, with an optional format (e.g. {@code DATE9.}) and label. */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class WriterXptVariable {
	final String name;
	final VariableType type;
	final int width;
	@Setter
	@Nullable String format;
	@Setter
	@Nullable String label;
}
