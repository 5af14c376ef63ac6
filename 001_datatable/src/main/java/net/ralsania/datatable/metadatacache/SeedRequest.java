package net.ralsania.datatable.metadatacache;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The parameters of one {@code seed-metadata} run.
 *
 * @param targetStore
 *            folder to seed
 * @param ref
 *            ref to download
 * @param refresh
 *            whether an existing store may be refreshed
 * @param dryRun
 *            whether to only do a dry run
 * @param localSourceDir
 *            optional local source directory; {@code null} means download
 */
public record SeedRequest(
	Path targetStore, 
	@Nullable String ref, 
	boolean refresh, 
	boolean dryRun, 
	@Nullable Path localSourceDir) {

	/**
	 * A download request never carries a local directory.
	 */
	public static SeedRequest download(Path aTargetStore, @Nullable String aRef, boolean aRefresh, boolean aDryRun) {
		return new SeedRequest(aTargetStore, aRef, aRefresh, aDryRun, null);
	}

	/**
	 * A local-directory request carries no ref, so these two factories never set both ref and
	 * localSourceDir.
	 */
	public static SeedRequest fromLocalDirectory(Path aTargetStore, Path aSourceDir, boolean aRefresh, boolean aDryRun) {
		return new SeedRequest(aTargetStore, null, aRefresh, aDryRun, aSourceDir);
	}

}
