package net.ralsania.datatable.manager;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.help.CDT;

import org.jspecify.annotations.Nullable;

/**
 * MergeTableResolver determines the default merge table based on destination table metadata.
 * The merge is typically done with the Demographics table (e.g. DM).
 * Decisions derive from {@link DataTableMeta} only — only the URI resolution uses the manager
 * and, when known, the selected {@link ILibraryMemberRef} in its library.
 */
public class MergeTableResolver
{
	private static final String STUDYID = "STUDYID"; //$NON-NLS-1$
	private static final String USUBJID = "USUBJID"; //$NON-NLS-1$

	private final DataTableMeta tableMeta;
	private final @Nullable ILibraryMemberRef member;

	public MergeTableResolver(DataTableMeta aTableMeta, @Nullable ILibraryMemberRef aMember)
	{
		this.tableMeta = aTableMeta;
		this.member = aMember;
	}

	/**
	 * Calculates the name of the merge table.
	 * Rule: ADaM (name starts "AD") -> ADSL unless the name is shorter than 4 characters; otherwise DM.
	 */
	public String determineMergeTableName()
	{
		String name = this.tableMeta.getName();
		// E.g. ADAE gives ADSL. AD and ADX are shorter than 4 characters and give DM, as do AE and
		// a null name. ADSL itself also gives ADSL.
		if ((name != null) && name.startsWith("AD") && (name.length() >= 4)) //$NON-NLS-1$
		{
			return "ADSL"; //$NON-NLS-1$
		}
		return "DM"; //$NON-NLS-1$
	}

	/**
	 * The default by columns: STUDYID and USUBJID if both exist in the destination table.
	 * 
	 * @return the by column names; empty if STUDYID or USUBJID is missing.
	 */
	public List<String> getDefaultByColumns()
	{
		// Both columns must exist. If only one of them is present, no by columns are proposed.
		if (!this.tableMeta.containsAllColumns(STUDYID, USUBJID))
		{
			return Collections.emptyList();
		}
		// The names are taken from the table metadata rather than from the constants, so the
		// returned names are the ones stored in the metadata.
		return this.tableMeta.getOptionalColumns(STUDYID, USUBJID).map(DataTableColumnMeta::getName)
				.toList();
	}

	/**
	 * Resolves the URI of the merge table.
	 * First look into the destination's library for a member with that name (ignoring case); if
	 * found its URI is returned.
	 * Otherwise the destination's URI is adjusted by replacing the file name. The file extension
	 * is kept. Capital start => name completely upper case. Small start => name lower case.
	 * 
	 * @param aMergeTableName is the name of the merge table (e.g. DM).
	 * @return the URI if it could be resolved, otherwise <code>null</code>.
	 * @throws IOException if reading the destination's library fails.
	 */
	public @Nullable URI resolveUri(String aMergeTableName) throws IOException
	{
		// The library is tried first. Path-based resolution is only a fallback when there is no
		// member, no library or no matching member.
		if (this.member != null)
		{
			URI libUri = this.resolveFromLibrary(aMergeTableName);
			if (libUri != null)
			{
				return libUri;
			}
		}
		return this.resolveFromPath(aMergeTableName);
	}

	/**
	 * Finds the member of the destination's library whose name equals the merge table name
	 * (ignoring case).
	 * 
	 * @param aMergeTableName the name of the table.
	 * @return the member or <code>null</code> if there is no library or no such member.
	 * @throws IOException if reading the library fails.
	 */
	public @Nullable ILibraryMemberRef resolveLibraryMember(String aMergeTableName) throws IOException
	{
		if (this.member == null)
		{
			return null;
		}
		// The library is looked up through the member's manager, which returns null when the
		// member is not in a library.
		IDataTableLibraryRef lib = this.member.getManager().getLibraryRef(this.member);
		if (lib == null)
		{
			return null;
		}
		// If several members match ignoring case, any one of them may be returned.
		return lib.getManager().getLibraryMembers(lib) //
			.filter(m -> CDT.equalsIgnoreCase(aMergeTableName, m.getName()))
			.findAny().orElse(null);
	}

	/**
	 * The library of the destination table.
	 * 
	 * @return the library or <code>null</code> if the table is not stored in a library.
	 * @throws IOException if reading the library fails.
	 */
	public @Nullable IDataTableLibraryRef getLibraryRef() throws IOException
	{
		if (this.member == null)
		{
			return null;
		}
		return this.member.getManager().getLibraryRef(this.member);
	}

	public boolean hasMergeColumns()
	{
		return tableMeta.containsAllColumns(STUDYID,  USUBJID);
	}
	
	private @Nullable URI resolveFromLibrary(String aMergeTableName) throws IOException
	{
		// This is only reached when member is non-null. requireNonNull restates that for the null
		// checker.
		ILibraryMemberRef mem = Objects.requireNonNull(this.member);
		IDataTableLibraryRef lib = mem.getManager().getLibraryRef(mem);
		if (lib == null)
		{
			return null;
		}
		Optional<URI> uri = lib.getManager().getLibraryMembers(lib) //
				.filter(m -> CDT.equalsIgnoreCase(aMergeTableName, m.getName())) //
				.findAny() //
				.map(m ->
				{
					try
					{
						// A member whose URI string is missing or cannot be parsed yields an empty
						// Optional, so resolveUri falls back to the path.
						return new URI(m.getUri());
					}
					catch (Exception e)
					{
						return null;
					}
				});
		return uri.orElse(null);
	}

	private @Nullable URI resolveFromPath(String aMergeTableName)
	{
		URI tableUri = this.tableMeta.getTableURI();
		if (tableUri == null)
		{
			return null;
		}
		// E.g. file:/data/ae.xpt with DM gives file:/data/dm.xpt, and file:/data/AE.xpt gives
		// file:/data/DM.xpt.
		String path = tableUri.toString();
		int idx = path.lastIndexOf('/');
		// Without a slash there is no file name to replace, so no URI is produced.
		if (idx < 0)
		{
			return null;
		}
		String fileName = path.substring(idx + 1);
		int dotIdx = fileName.lastIndexOf('.');
		// A file name without an extension gives null, because the extension must be kept. This
		// also rules out an empty file name before charAt is called.
		if (dotIdx < 0)
		{
			return null;
		}
		String newName;
		// Only the first character decides the case. E.g. Ae.xpt counts as upper case and gives
		// DM.xpt.
		if (Character.isUpperCase(fileName.charAt(0)))
		{
			newName = aMergeTableName.toUpperCase(Locale.ROOT) //
					+ fileName.substring(dotIdx);
		}
		else
		{
			newName = aMergeTableName.toLowerCase(Locale.ROOT) //
					+ fileName.substring(dotIdx);
		}
		// The rebuilt string goes through URI.create, which throws IllegalArgumentException if the
		// result is not a valid URI.
		return URI.create(path.substring(0, idx + 1) + newName);
	}
}
