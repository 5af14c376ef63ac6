package net.ralsania.datatable.merge;

/**
 * A dataset referenced by a merge step that could not be found.
 */
public record UnresolvedDataset(
	/** What kind of merge step referenced it. */
	MergeKind kind, 
	/** The missing dataset's name. */
	String name) {

}
