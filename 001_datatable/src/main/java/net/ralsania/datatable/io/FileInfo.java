package net.ralsania.datatable.io;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Describes a file format (or another kind of source) a supplier handles. Two infos are equal when
 * their uuids are equal.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class FileInfo
{
	/** The file extension without dot; empty for sources not found by file name. */
	private final @Nullable String fileExtension;

	private final String description;

	@EqualsAndHashCode.Include
	private final String uuid;

	private FileInfo(@Nullable String aFileExtension, String aDescription, String aUuid)
	{
		fileExtension = aFileExtension;
		description = aDescription;
		uuid = Objects.requireNonNull(aUuid, "uuid"); //$NON-NLS-1$
	}

	@JsonCreator
	public static FileInfo createFor(@JsonProperty("fileExtension") @Nullable String aFileExtension,
		@JsonProperty("description") String aDescription, @JsonProperty("uuid") String aUuid)
	{
		return new FileInfo(aFileExtension, aDescription, aUuid);
	}

	/**
	 * @return the first info whose extension equals (ignoring case) the text after the last dot of
	 *         the file name, or null. Infos with an empty extension never match.
	 */
	public static @Nullable FileInfo findByFileName(@Nullable String aFileName, List<FileInfo> aFileInfos)
	{
		int dot = aFileName == null ? -1 : aFileName.lastIndexOf('.');
		if (dot < 0 || aFileInfos == null)
		{
			return null;
		}
		String ext = aFileName.substring(dot + 1);
		for (FileInfo fi : aFileInfos)
		{
			if (fi.fileExtension != null && !fi.fileExtension.isEmpty() && fi.fileExtension.equalsIgnoreCase(ext))
			{
				return fi;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return description + (fileExtension == null || fileExtension.isEmpty() ? "" : " (*." + fileExtension + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
