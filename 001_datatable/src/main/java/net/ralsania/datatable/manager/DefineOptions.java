package net.ralsania.datatable.manager;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * Options controlling Define.xml generation.
 *
 * @param valueLevel generate value-level metadata
 * @param ctPackages CDISC-CT packages to use for code lists; empty means none, the default
 * @param igVersion IG reference for the Define.xml standard declaration, or {@code null};
 *            a blank value counts as {@code null}
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Jacksonized
@Builder(toBuilder = true)
public record DefineOptions(boolean valueLevel, List<String> ctPackages,
		@Nullable String igVersion)
{
	public DefineOptions
	{
		// A null list from the builder or from JSON becomes an empty list. The copy is immutable
		// and detached from the caller's list.
		ctPackages = ctPackages == null ? List.of() : List.copyOf(ctPackages);
		// A blank IG version becomes null, so namesAStandard treats it as absent.
		igVersion = igVersion == null || igVersion.isBlank() ? null : igVersion;
	}

	/** Options without code lists. */
	public DefineOptions(boolean aValueLevel)
	{
		this(aValueLevel, List.of(), null);
	}

	/** The defaults: value level on, no code lists. */
	public static DefineOptions defaults()
	{
		return new DefineOptions(true);
	}

	/** Whether the standard declaration should name an IG. */
	public boolean namesAStandard()
	{
		// True when code lists are requested or an IG version is set. E.g. no ctPackages and
		// igVersion "3.2" gives true.
		return !ctPackages.isEmpty() || igVersion != null;
	}
}
