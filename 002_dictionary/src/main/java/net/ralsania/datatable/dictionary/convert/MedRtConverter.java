package net.ralsania.datatable.dictionary.convert;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * MED-RT from NCI EVS's {@code Core_MEDRT_XML.zip}, unpacked: {@code Core_MEDRT_<yyyy.mm.dd>_XML.xml},
 * whose {@code concept} elements carry {@code namespace}, {@code name} and {@code code}. Writes the
 * MED-RT namespace's concepts as the levels TERM (names, e.g. {@code Opioid Agonist [EPC]}) and
 * TERMCD (code to name); the version is the file name's date.
 */
public final class MedRtConverter implements DictionaryConverter {

	private static final String WHAT = "the MED-RT release (Core_MEDRT_<date>_XML.xml from Core_MEDRT_XML.zip)";

	private static final Pattern RELEASE = Pattern.compile("(?i)Core_MEDRT_.*_XML\\.xml");

	/** The concept's own fields; its properties, synonyms and the like are passed over. */
	private static final Set<String> FIELDS = Set.of("namespace", "name", "code");

	private static final Pattern DATE = Pattern.compile("(\\d{4}\\.\\d{2}\\.\\d{2})");

	@Override
	public String type() {
		return "medrt";
	}

	@Override
	public String versionOf(Path aRawDir) throws IOException {
		String date = RawDictionaryFiles.nameGroup(release(aRawDir), DATE);
		return date != null ? date : "";
	}

	private static Path release(Path aRawDir) throws IOException {
		return RawDictionaryFiles.requireMatching(aRawDir, RELEASE, "Core_MEDRT_<date>_XML.xml", WHAT);
	}

	@Override
	public ObjectNode convert(Path aRawDir) throws IOException {
		HouseJson out = new HouseJson(type(), versionOf(aRawDir));
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		Path file = release(aRawDir);
		try (InputStream in = Files.newInputStream(file)) {
			XMLStreamReader xml = factory.createXMLStreamReader(in);
			// Depth 1 is the root, 2 a concept, 3 its fields.
			int depth = 0;
			Map<String, String> concept = null;
			while (xml.hasNext()) {
				int event = xml.next();
				if (event == XMLStreamReader.START_ELEMENT) {
					depth++;
					if (depth == 2 && "concept".equals(xml.getLocalName())) {
						concept = new HashMap<>();
					} else if (depth == 3 && concept != null && FIELDS.contains(xml.getLocalName())) {
						concept.put(xml.getLocalName(), xml.getElementText().trim());
						depth--;
					}
				} else if (event == XMLStreamReader.END_ELEMENT) {
					if (depth == 2 && concept != null) {
						String namespace = concept.getOrDefault("namespace", "MED-RT");
						if ("MED-RT".equalsIgnoreCase(namespace)) {
							out.code("TERMCD", concept.get("code"), concept.get("name")).term("TERM", concept.get("name"));
						}
						concept = null;
					}
					depth--;
				}
			}
			xml.close();
		} catch (XMLStreamException e) {
			throw new IOException(file + " is not readable MED-RT XML: " + e.getMessage(), e);
		}
		return out.node();
	}
}
