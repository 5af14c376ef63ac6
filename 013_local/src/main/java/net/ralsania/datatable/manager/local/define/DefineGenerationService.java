package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.ralsania.cdisc.define.DefineXmlBuilder;
import net.ralsania.cdisc.define.DefineXmlPruner;
import net.ralsania.cdisc.define.ODM;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.exporter.DefineMetadataProperties;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Generates (or copies) a combined {@code define.xml} for the datasets written with a
 * dataset-json format, and plans the {@code define.xml}-related metadata per dataset: the
 * {@code ItemGroup} OID (only when not taken from the source metadata), the {@code ItemOID}
 * prefix, and the common study / metadata-version OIDs.
 * <p>
 * Produces exactly one {@code define.xml} per output. Identity (study OID, metadata-version
 * OID, study name) is resolved once for the whole library and applied uniformly to every
 * dataset: taken from source member metadata when present, otherwise derived from the study
 * name. The whole export shares one creation timestamp.
 */
public final class DefineGenerationService {

	private static final System.Logger LOGGER = System.getLogger(DefineGenerationService.class.getName());

	/**
	 * System property controlling value-level metadata. Default: enabled. Set to {@code "false"}
	 * to disable.
	 */
	public static final String SP_VALUE_LEVEL = "ralsania.define.valueLevel";

	private final IDataTableManager manager;
	private final DefineEnrichment enrichment;

	public DefineGenerationService(IDataTableManager aManager) {
		this(aManager, DefineEnrichment.NONE);
	}

	public DefineGenerationService(IDataTableManager aManager, DefineEnrichment aEnrichment) {
		manager = aManager;
		enrichment = aEnrichment;
	}

	/** @return whether value-level metadata generation is enabled by default (system property) */
	public static boolean valueLevelDefault() {
		// An absent property or any value other than "false" (any case) enables value-level
		// metadata.
		return !"false".equalsIgnoreCase(System.getProperty(SP_VALUE_LEVEL));
	}

	/** @return true when the output format is the dataset-json provider */
	public static boolean isDataSetJson(@Nullable FileInfo aFormat) {
		// The format is recognised by UUID, not by name or extension; null is never dataset-json.
		return aFormat != null && DsjProviderSupplier.FIS.stream().anyMatch(fi -> fi.getUuid().equals(aFormat.getUuid()));
	}

	/**
	 * Plans the define.xml generation/copy for a library without touching the file system:
	 * whether a define.xml applies and the per-dataset project metadata for its datasets. Uses
	 * the same (sorted-member) ordering as the {@code define.xml} build. The plan does not depend
	 * on value-level options.
	 *
	 * @param aLibrary      the metadata library
	 * @param aOutputFormat the chosen output format ({@code null} = none / not applicable)
	 * @return the plan
	 * @throws IOException on a metadata-read failure
	 */
	public DefineExportPlan planDefineExport(IDataTableLibraryRef aLibrary, @Nullable FileInfo aOutputFormat)
			throws IOException {
		if (!isDataSetJson(aOutputFormat)) {
			return DefineExportPlan.notApplicable();
		}
		var byDataset = new LinkedHashMap<String, Map<String, String>>();
		// With a source define.xml, the plan carries only the file reference. Study, version and
		// OID properties are not planned, because the copied file already defines them.
		if (sourceDefineFile(aLibrary) != null) {
			// A source define.xml is copied; its dataset metadata is not restated per dataset,
			// only the reference to the file is recorded.
			for (ILibraryMemberRef member : sortedMembers(aLibrary).values()) {
				byDataset.put(member.getName(), Map.of(
					DefineMetadataProperties.METADATA_REF.name(), "define.xml"));
			}
			return new DefineExportPlan(true, byDataset);
		}
		// Identity resolved once for the library, identical for every dataset.
		var id = resolveIdentity(aLibrary);
		for (ILibraryMemberRef member : sortedMembers(aLibrary).values()) {
			var md = metaOf(member);
			var name = member.getName();
			var props = new LinkedHashMap<String, String>();
			props.put(DefineMetadataProperties.METADATA_REF.name(), "define.xml");
			props.put(DefineMetadataProperties.STUDY_OID.name(), id.studyOid());
			props.put(DefineMetadataProperties.METADATA_VERSION_OID.name(), id.mdvOid());
			props.put(DefineMetadataProperties.ITEM_OID_PREFIX.name(), OidResolver.itemOidPrefix(name));
			// Only a derived (not source) ItemGroup OID needs to be persisted; a source OID is carried on the source meta.
			if (!OidResolver.hasSourceItemGroupOid(md)) {
				props.put(DefineMetadataProperties.ITEM_GROUP_OID.name(), OidResolver.itemGroupOid(md, name));
			}
			byDataset.put(name, props);
		}
		return new DefineExportPlan(true, byDataset);
	}

	/**
	 * Builds or copies the define.xml into {@code aOutputDir}. This creates the {@code define.xml}
	 * file only; per-dataset project metadata is provided separately by
	 * {@link #planDefineExport(IDataTableLibraryRef, FileInfo)}.
	 *
	 * @param aLibrary            the metadata library
	 * @param aWrittenDatasetNames dataset names actually written (case as given)
	 * @param aOutputDir          the library output directory (where {@code define.xml} lands)
	 * @param aOutputFormat       the chosen output format
	 * @param aCreationDateTime   ISO creation timestamp, shared across the export
	 * @param aOptions            value-level options
	 * @return the write result (the generated file plus any warnings)
	 * @throws IOException on an export failure
	 */
	public DefineWriteResult writeDefine(IDataTableLibraryRef aLibrary, List<String> aWrittenDatasetNames,
			Path aOutputDir, @Nullable FileInfo aOutputFormat, String aCreationDateTime, DefineOptions aOptions)
			throws IOException {
		var target = aOutputDir.resolve("define.xml");
		// When the format is absent or has no extension, hrefs point at ".xpt" files. The format
		// is not otherwise checked here.
		var ext = aOutputFormat != null && aOutputFormat.getFileExtension() != null ? aOutputFormat.getFileExtension() : "xpt";

		var sourceDefine = sourceDefineFile(aLibrary);
		if (sourceDefine != null) {
			// A source define.xml is copied: the written datasets are re-linked to their export
			// files and the ItemGroupDefs of datasets that were not written are pruned.
			List<String> warnings = copyAndRelink(sourceDefine, aWrittenDatasetNames, ext, target);
			String message = null;
			if (!warnings.isEmpty()) {
				message = String.join("\n", warnings);
				LOGGER.log(System.Logger.Level.WARNING, "define.xml copied with warnings: {0}", message);
			}
			return new DefineWriteResult(DefineWriteResult.Outcome.COPIED, target.toString(), message);
		}
		var id = resolveIdentity(aLibrary);
		var builder = new DefineModelBuilder(manager, enrichment);
		var odm = builder.build(aLibrary, aWrittenDatasetNames, id.studyOid(), id.mdvOid(),
				id.studyName(), ext, aCreationDateTime, aOptions);
		try {
			var writer = writer(odm, builder.todos());
			writer.writeTo(target);
			if (!writer.unusedNotes().isEmpty()) {
				LOGGER.log(System.Logger.Level.WARNING, "define.xml generated: TODOs without their element: {0}",
						writer.unusedNotes());
			}
		} catch (ParserConfigurationException | TransformerException ex) {
			// Parser and transformer failures are rethrown as IOException, so callers handle a
			// single checked exception type.
			throw new IOException("Failed to write define.xml: " + ex.getMessage(), ex);
		}
		// Log the build messages and return them with the result.
		String message = builder.messages().isEmpty() ? null : String.join("\n", builder.messages());
		if (message != null) {
			LOGGER.log(System.Logger.Level.INFO, "define.xml generated: {0}", message);
		}
		return new DefineWriteResult(DefineWriteResult.Outcome.GENERATED, target.toString(), message);
	}

	/** Builds the generation-mode writer for an {@link ODM} with the collected TODO notes. */
	static DefineXmlBuilder writer(ODM aOdm, DefineTodos aTodos) {
		return DefineXmlBuilder.of(aOdm).withNotes(aTodos.notes());
	}

	/** The library's source {@code define.xml} file, or {@code null} when it is absent,
	 *  not a local {@code file} URI, or cannot be converted to a path. */
	private @Nullable Path sourceDefineFile(IDataTableLibraryRef aLibrary) throws IOException {
		var ml = manager.getMetadataLibrary(aLibrary);
		if (ml == null) {
			return null;
		}
		var src = ml.getMetaValue("SourceUri").orElse(null);
		// A missing, non-string or blank SourceUri means there is no source file, and the
		// define.xml is generated instead.
		if (!(src instanceof String s) || s.isBlank()) {
			return null;
		}
		URI uri;
		try {
			uri = URI.create(s);
		} catch (IllegalArgumentException ex) {
			return null;
		}
		// A relative URI has a null scheme and is rejected here as well.
		if (!"file".equalsIgnoreCase(uri.getScheme())) {
			// only local files can be copied
			return null;
		}
		Path p;
		try {
			p = Path.of(uri);
		} catch (RuntimeException ex) {
			return null;
		}
		return p;
	}

	/**
	 * Copies the source {@code define.xml} to {@code aTarget}, re-links the {@code xlink:href}
	 * leaves of the written datasets (matching the {@code ItemGroupDef} by its {@code Name}) to
	 * their export files, and prunes the source's {@code ItemGroupDef}s for datasets that were
	 * <b>not</b> written together with their orphans. Returns warnings for written datasets that
	 * could not be re-linked or are absent from the source.
	 */
	private List<String> copyAndRelink(Path aSource, List<String> aWrittenDatasetNames, String aExtension,
			Path aTarget) throws IOException {
		// Matching against the source is case-insensitive: names are lower-cased with Locale.ROOT,
		// so results do not depend on the default locale, and names differing only in case count
		// as one dataset.
		Set<String> written = aWrittenDatasetNames.stream()
				.map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
		var warnings = new ArrayList<String>();
		try {
			// Re-linking acts by element identity (ItemGroupDef → leaf via @ArchiveLocationID/@ID),
			// so it is independent of the later pruning of the same document.
			var pruner = DefineXmlPruner.forFile(aSource);
			var doc = pruner.getDocument();
			var leafById = leavesById(doc);
			var unwritten = new ArrayList<String>();
			var matched = new HashSet<String>();
			// The loop below only changes attributes, so this list of ItemGroupDefs stays stable
			// while it is walked. Structural pruning happens only after the loop.
			var groups = doc.getElementsByTagNameNS("*", "ItemGroupDef");
			for (int i = 0; i < groups.getLength(); i++) {
				var ig = (Element) groups.item(i);
				var name = attrIgnoreNs(ig, "Name");
				var oid = attrIgnoreNs(ig, "OID");
				// An ItemGroupDef with no Name is never re-linked. It is pruned when it has an
				// OID; with neither Name nor OID it stays in the copy untouched.
				if (name != null && written.contains(name.toLowerCase(Locale.ROOT))) {
					var lower = name.toLowerCase(Locale.ROOT);
					matched.add(lower);
					// The new href uses the lower-cased name, e.g. Name "DM" with extension "json"
					// gives "dm.json", whatever case the source or caller used.
					if (!relinkLeaf(ig, leafById, lower + "." + aExtension)) {
						warnings.add("Dataset " + name
								+ " has no leaf element to re-link; the copied define.xml still references the source file.");
					}
				} else if (oid != null) {
					unwritten.add(oid);
				}
			}
			// Warnings are reported per name as given by the caller, not in lower case.
			for (String name : aWrittenDatasetNames) {
				if (!matched.contains(name.toLowerCase(Locale.ROOT))) {
					warnings.add("Dataset " + name
							+ " was written but the source define.xml has no ItemGroupDef for it; it is not described by the copied define.xml.");
				}
			}
			if (!unwritten.isEmpty()) {
				// Snapshot the TODO comments with their anchor elements before pruning; a TODO
				// whose anchor was pruned is removed explicitly afterwards.
				var todos = todoAnchors(doc);
				// Pruning runs only when at least one ItemGroupDef is unwritten. Otherwise the
				// copy keeps the source structure and only hrefs change.
				pruner.removeItemGroups(unwritten.toArray(new String[0])).cascadeOrphans();
				removeOrphanedTodos(todos);
			}
			pruner.writeTo(aTarget);
			return warnings;
		} catch (ParserConfigurationException | SAXException | TransformerException ex) {
			throw new IOException("Failed to copy define.xml: " + ex.getMessage(), ex);
		}
	}

	/** The {@code TODO:} comments of a document with their anchor elements (the element
	 *  directly following the comment). */
	static Map<Comment, Element> todoAnchors(Document aDoc) {
		var anchors = new LinkedHashMap<Comment, Element>();
		collectTodoAnchors(aDoc, anchors);
		return anchors;
	}

	/** Recursively collects the {@code TODO:} comments below {@code aNode} with their anchors. */
	private static void collectTodoAnchors(Node aNode, Map<Comment, Element> aAnchors) {
		for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Comment c && c.getData().strip().startsWith("TODO:")) {
				var anchor = nextElement(c);
				if (anchor != null) {
					aAnchors.put(c, anchor);
				}
			} else if (n instanceof Element) {
				// Only element children are descended into; comments elsewhere are found only when
				// they are children of an element or of the document.
				collectTodoAnchors(n, aAnchors);
			}
		}
	}

	private static @Nullable Element nextElement(Node aNode) {
		for (Node n = aNode.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element el) {
				return el;
			}
		}
		return null;
	}

	/** After a prune, removes the TODO comments whose anchor element was detached. */
	static void removeOrphanedTodos(Map<Comment, Element> aAnchors) {
		aAnchors.forEach((comment, anchor) -> {
			// The comment itself may have been detached together with a pruned ancestor. Then it
			// has no parent and is left alone.
			if (!attached(anchor) && comment.getParentNode() != null) {
				comment.getParentNode().removeChild(comment);
			}
		});
	}

	private static boolean attached(Node aNode) {
		Node n = aNode;
		while (n.getParentNode() != null) {
			n = n.getParentNode();
		}
		// A pruned subtree ends at a detached element rather than at the document node, so only
		// nodes still under the document count as attached.
		return n.getNodeType() == Node.DOCUMENT_NODE;
	}

	/** Points the {@code xlink:href} of the leaf referenced by the ItemGroupDef
	 *  ({@code ArchiveLocationID} = leaf {@code ID}; fallback: its first {@code leaf} child)
	 *  at {@code aHref}. Returns whether a leaf was found and updated. */
	private static boolean relinkLeaf(Element aItemGroup, Map<String, Element> aLeafById, String aHref) {
		String archiveLocId = attrIgnoreNs(aItemGroup, "ArchiveLocationID");
		// The leaf referenced by ArchiveLocationID takes precedence. The first leaf child is used
		// only when the reference is absent or names no known leaf.
		Element leaf = archiveLocId != null ? aLeafById.get(archiveLocId) : null;
		if (leaf == null) {
			// fallback: the first leaf child
			NodeList kids = aItemGroup.getChildNodes();
			for (int i = 0; i < kids.getLength() && leaf == null; i++) {
				if (kids.item(i) instanceof Element el && "leaf".equals(localName(el))) {
					leaf = el;
				}
			}
		}
		if (leaf != null) {
			setHref(leaf, aHref);
			return true;
		}
		return false;
	}

	/** Maps the {@code ID}s of all {@code leaf} elements (namespace-agnostic) to the element. */
	private static Map<String, Element> leavesById(Document aDoc) {
		var byId = new LinkedHashMap<String, Element>();
		NodeList leaves = aDoc.getElementsByTagNameNS("*", "leaf");
		for (int i = 0; i < leaves.getLength(); i++) {
			Element leaf = (Element) leaves.item(i);
			String id = attrIgnoreNs(leaf, "ID");
			if (id != null) {
				// If several leaves share an ID, the last one in document order replaces the
				// earlier ones.
				byId.put(id, leaf);
			}
		}
		return byId;
	}

	/** Sets the leaf's {@code xlink:href} (reusing an existing {@code href} attribute). */
	private static void setHref(Element aLeaf, String aHref) {
		NamedNodeMap attrs = aLeaf.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			var a = (Attr) attrs.item(i);
			// An existing href is matched by local name in any namespace, and only the first such
			// attribute is rewritten.
			if ("href".equals(localName(a))) {
				a.setValue(aHref);
				return;
			}
		}
		// no href yet: add the conventional xlink namespace attribute
		aLeaf.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", aHref);
	}

	/** Namespace-agnostic attribute lookup on an element; {@code null} when absent. */
	private static @Nullable String attrIgnoreNs(Element aEl, String aLocalName) {
		NamedNodeMap attrs = aEl.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			var a = (Attr) attrs.item(i);
			if (aLocalName.equals(localName(a))) {
				return a.getValue();
			}
		}
		return null;
	}

	/** The local name of a node of a namespace-aware parsed document; a {@code null} local name
	 *  is a contract violation and fails. */
	private static String localName(Node aNode) {
		// getLocalName is null for nodes created without namespaces, so this fails with a
		// NullPointerException carrying the node name instead of returning null.
		return Objects.requireNonNull(aNode.getLocalName(),
			() -> "node " + aNode.getNodeName() + " has no local name (not namespace-aware)");
	}

	/** Resolves the common study identity (study OID, metadata-version OID, study name). Uses
	 *  study/MDV OIDs from source member metadata when present; otherwise the OIDs are derived
	 *  from the study name. */
	private StudyIdentity resolveIdentity(IDataTableLibraryRef aLibrary) throws IOException {
		// The first member that carries each source OID wins.
		String srcStudy = null, srcMdv = null;
		// Every member's metadata is read even after both OIDs are found, because the loop does
		// not stop early.
		for (ILibraryMemberRef member : sortedMembers(aLibrary).values()) {
			var md = metaOf(member);
			if (srcStudy == null) {
				srcStudy = OidResolver.metaStr(md, "studyOID");
			}
			if (srcMdv == null) {
				srcMdv = OidResolver.metaStr(md, "metaDataVersionOID");
			}
		}
		IMetadataLibrary ml = manager.getMetadataLibrary(aLibrary);
		// A missing or blank library name falls back to "Study", and the study OID is derived from
		// that name when no source OID exists.
		String studyName = ml != null && ml.getName() != null && !ml.getName().isBlank() ? ml.getName() : "Study";
		String studyOid = OidResolver.studyOid(srcStudy, studyName);
		String mdvOid = OidResolver.metaDataVersionOid(srcMdv, studyOid);
		return new StudyIdentity(studyOid, mdvOid, studyName);
	}

	/** Members in a deterministic order (case-insensitive by name) so the generated
	 *  {@code define.xml} is identical across exports. */
	private Map<String, ILibraryMemberRef> sortedMembers(IDataTableLibraryRef aLibrary) throws IOException {
		// A case-insensitive TreeMap orders members independently of name case. Members whose
		// names differ only in case collapse into one entry, and the last one listed wins.
		var members = new TreeMap<String, ILibraryMemberRef>(String.CASE_INSENSITIVE_ORDER);
		manager.getLibraryMembers(aLibrary).forEach(m -> members.put(m.getName(), m));
		return members;
	}

	private DataTableMeta metaOf(ILibraryMemberRef aMember) throws IOException {
		return manager.getMetaData(manager.getDataTableRef(aMember, null, null));
	}

	/** Common study identity of the generated {@code define.xml}. */
	private record StudyIdentity(String studyOid, String mdvOid, String studyName) { }
}
