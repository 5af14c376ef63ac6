// Stand-in replacement of the maker's library net.ralsania.sasutils for this project (only what the project calls).
package net.ralsania.sasutils.bdat.write;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/** One variable of a {@link WriterBdat} member: name, type and width, with an optional format (e.g. {@code DATE9.}) and label. */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class WriterVariable {
	final String name;
	final VariableType type;
	final int width;
	@Setter
	@Nullable String format;
	@Setter
	@Nullable String label;
}
