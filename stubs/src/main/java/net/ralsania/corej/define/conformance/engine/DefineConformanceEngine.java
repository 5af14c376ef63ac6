// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.define.conformance.engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.JsonNode;

import net.ralsania.corej.core.Json;
import net.ralsania.corej.define.conformance.report.ConformanceFinding;
import net.ralsania.corej.define.conformance.report.ExecutionStatus;
import net.ralsania.corej.define.conformance.report.RuleExecution;
import net.ralsania.corej.define.conformance.report.Severity;
import net.ralsania.corej.define.conformance.rule.DefineFamilySelectionException;
import net.ralsania.corej.define.conformance.rule.DefineRulePackageManifest;

import org.jspecify.annotations.Nullable;

/**
 * Runs a Define-XML rule corpus on a define.xml. Each rule file of a selected family holds {@code {"rules": [{"id",
 * "severity" (REJECT/ERROR/WARNING), "message", "xpath", "requires" (ct/library/folder, optional)}]}}; every node the
 * XPath selects is one finding. The document is read without namespaces, so prefixed names are matched as
 * {@code *[name()='def:leaf']}. A rule needing CT or the Library without a provider, or the submission folder (other
 * files beside the define.xml) when there is none, is skipped; a package of another Define-XML version is not applicable.
 */
public class DefineConformanceEngine {

	/**
	 * @throws IllegalStateException when no rule corpus is given
	 * @throws UncheckedIOException when the corpus or the document cannot be read
	 * @throws DefineFamilySelectionException when a requested family is not published
	 */
	public DefineConformanceReport validate(DefineConformanceInput aInput) {
		Path dir = aInput.rulesDir();
		if (dir == null) {
			throw new IllegalStateException("No Define-XML rule corpus is configured.");
		}
		List<DefineRulePackageManifest.Entry> packages;
		List<String> published;
		try {
			DefineRulePackageManifest manifest = DefineRulePackageManifest.load(dir);
			packages = manifest.packages();
			published = manifest.families();
		} catch (IOException ex) {
			throw new UncheckedIOException("The Define-XML rule corpus at " + dir + " cannot be read: " + ex.getMessage(), ex);
		}
		List<String> families = aInput.families() != null ? aInput.families() : published;
		for (String f : families) {
			if (published.stream().noneMatch(f::equalsIgnoreCase)) {
				throw new DefineFamilySelectionException("The Define-XML rule family " + f + " is not published by the corpus at " + dir
						+ " (it publishes: " + String.join(", ", published) + ").");
			}
		}
		Document doc = parse(aInput.defineXml());
		NodeList mdv = doc.getElementsByTagName("MetaDataVersion");
		String version = aInput.versionOverride() != null ? aInput.versionOverride()
				: mdv.getLength() > 0 ? ((Element) mdv.item(0)).getAttribute("def:DefineVersion") : "";
		boolean folder = hasFolder(aInput.defineXml());
		XPath xpath = XPathFactory.newInstance().newXPath();
		List<ConformanceFinding> findings = new ArrayList<>();
		List<RuleExecution> executions = new ArrayList<>();
		for (DefineRulePackageManifest.Entry p : packages) {
			if (p.family() == null || families.stream().noneMatch(p.family()::equalsIgnoreCase)) {
				continue;
			}
			boolean applies = p.version() == null || p.version().isBlank() || version.startsWith(p.version());
			for (JsonNode rule : rules(dir.resolve(p.file()))) {
				String id = String.valueOf(Json.text(rule, "id"));
				String requires = String.valueOf(Json.text(rule, "requires")).toLowerCase(Locale.ROOT);
				ExecutionStatus status = !applies ? ExecutionStatus.NOT_APPLICABLE_VERSION
						: requires.equals("ct") && aInput.ctProvider() == null ? ExecutionStatus.SKIPPED_MISSING_CT
						: requires.equals("library") && aInput.libraryProvider() == null ? ExecutionStatus.SKIPPED_MISSING_LIBRARY
						: requires.equals("folder") && !folder ? ExecutionStatus.SKIPPED_MISSING_FOLDER : ExecutionStatus.EXECUTED;
				int count = 0;
				if (status == ExecutionStatus.EXECUTED) {
					NodeList nodes = select(xpath, String.valueOf(Json.text(rule, "xpath")), doc, id);
					Severity severity = severity(Json.text(rule, "severity"));
					String message = Json.text(rule, "message") != null ? Json.text(rule, "message") : "Rule " + id + " is violated";
					for (int i = 0; i < nodes.getLength(); i++, count++) {
						Node n = nodes.item(i);
						Node element = n instanceof Attr a ? a.getOwnerElement() : n;
						findings.add(new ConformanceFinding(id, severity, message, pathOf(n), null, null,
								element != null ? element.getNodeName() : null, n instanceof Attr a ? a.getName() : null));
					}
				}
				executions.add(new RuleExecution(id, status, count));
			}
		}
		return new DefineConformanceReport(findings, executions, findings.size(), Instant.now(), version);
	}

	private static Document parse(Path aFile) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aFile.toFile());
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		} catch (Exception ex) {
			throw new IllegalArgumentException("The define.xml " + aFile + " cannot be parsed: " + ex.getMessage(), ex);
		}
	}

	private static JsonNode rules(Path aFile) {
		try {
			JsonNode root = Json.MAPPER.readTree(aFile.toFile());
			JsonNode rules = root.isArray() ? root : Json.field(root, "rules");
			return rules != null ? rules : Json.MAPPER.createArrayNode();
		} catch (IOException ex) {
			throw new UncheckedIOException("The Define-XML rule file " + aFile + " cannot be read: " + ex.getMessage(), ex);
		}
	}

	private static NodeList select(XPath aXPath, String aExpression, Document aDoc, String aRuleId) {
		try {
			return (NodeList) aXPath.evaluate(aExpression, aDoc, XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			throw new IllegalStateException("Define-XML rule " + aRuleId + " has an unusable xpath: " + aExpression, ex);
		}
	}

	private static Severity severity(@Nullable String aValue) {
		for (Severity s : Severity.values()) {
			if (s.name().equalsIgnoreCase(aValue)) {
				return s;
			}
		}
		return Severity.ERROR;
	}

	/** Whether files other than the define.xml sit beside it. */
	private static boolean hasFolder(Path aDefineXml) {
		Path parent = aDefineXml.toAbsolutePath().getParent();
		try (Stream<Path> files = parent == null ? Stream.empty() : Files.list(parent)) {
			return files.anyMatch(f -> !f.getFileName().equals(aDefineXml.getFileName()));
		} catch (IOException ex) {
			return false;
		}
	}

	/** {@code /ODM[1]/Study[1]/...} down to the node, an attribute as {@code /@name}. */
	private static String pathOf(@Nullable Node aNode) {
		if (aNode instanceof Attr a) {
			return pathOf(a.getOwnerElement()) + "/@" + a.getName();
		}
		if (aNode == null || aNode.getNodeType() != Node.ELEMENT_NODE) {
			return "";
		}
		int i = 1;
		for (Node s = aNode.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
			i += s.getNodeName().equals(aNode.getNodeName()) ? 1 : 0;
		}
		return pathOf(aNode.getParentNode()) + "/" + aNode.getNodeName() + "[" + i + "]";
	}
}
