/*
 * Runs CDT export and reading end to end through one shared manager. JSON tables written to a temp
 * directory are exported to the same .cdt file, the second one appended, and are then opened again
 * by dataset name. The checks cover table meta, column descriptors, cell values, the default first
 * block, an unknown name, and an export without append that replaces the file.
 */
package net.ralsania.datatable.provider.cdt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.cdt.CdtTableExporter;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The CDT jobs through the manager: dataset blocks written to one file and read again.
class CdtJobsTest {

	static final IDataTableManager MGR = DataTableManagerFactory.newInstance();

	@TempDir
	Path dir;

	/**
	 * Writes the JSON to the temp directory and returns the manager's reference to that file's
	 * URI.
	 */
	IDataTableRef json(String aFile, String aJson) throws IOException {
		return MGR.getDataTableRef(Files.writeString(dir.resolve(aFile), aJson).toUri(), null);
	}

	void export(IDataTableRef aTable, Path aFile, Map<Property, String> aProps) throws IOException {
		MGR.exportDataTable(aTable, null, aProps, aFile, null);
	}

	/**
	 * A null block opens the plain file URI, so the first block is returned; otherwise the name
	 * becomes the URI fragment that CdtTableProvider compares with each dataset name.
	 */
	IDataTable open(Path aFile, String aBlock) throws IOException {
		return MGR.getDataTable(MGR.getDataTableRef(aBlock == null ? aFile.toUri()
				: URIHelper.replaceFragment(aFile.toUri(), aBlock), null));
	}

	static List<Object> row(IDataTable aTable, long aRow) {
		List<Object> res = new ArrayList<>();
		for (int c = 0; c < aTable.getColumnCount(); c++) {
			res.add(aTable.getValue(aRow, c));
		}
		return res;
	}

	@Test
	void twoTablesAppendedToOneFileOpenAsTheirBlocks() throws IOException {
		IDataTableRef adsl = json("adsl.json", """
				{"name":"ADSL","label":"Subject Level","columns":[
				 {"name":"USUBJID","label":"Subject","dataType":"string","length":8},
				 {"name":"AGE","dataType":"integer"},
				 {"name":"TRTSDT","label":"Start","dataType":"date","targetDataType":"integer","displayFormat":"DATE9."},
				 {"name":"SAFFL","dataType":"boolean"}],
				 "rows":[["S1",34,"2020-01-01",true],["Bé",null,null,false]]}""");
		IDataTableRef adae = json("adae.json", """
				{"name":"ADAE","label":"Adverse Events","columns":[{"name":"AVAL","label":"Value","dataType":"double"}],
				 "rows":[[0.5],[-2]]}""");
		Path cdt = dir.resolve("two.cdt");
		// The first export has no APPEND, so it creates or replaces the file; the second adds AE2
		// after ADSL, with name and label taken from the properties instead of from the table.
		export(adsl, cdt, Map.of(CdtTableExporter.DATASET_CLASS, "SUBJECT LEVEL ANALYSIS DATASET"));
		export(adae, cdt, Map.of(CdtTableExporter.APPEND, "true", CdtTableExporter.DATASET_CLASS, "OCCDS",
				CdtTableExporter.DATASET_NAME, "AE2", CdtTableExporter.DATASET_LABEL, "Events"));

		IDataTable first = open(cdt, "ADSL");
		DataTableMeta m = first.getMetaData();
		assertEquals(List.of("ADSL", "Subject Level", "SUBJECT LEVEL ANALYSIS DATASET"),
				List.of(m.getName(), m.getLabel(), m.getMetaData("Class")));
		// Each string is name:label:type:length; unlabelled columns show null, and the date column
		// comes back as DOUBLE with length 0.
		assertEquals(List.of("USUBJID:Subject:STRING:8", "AGE:null:LONG:0", "TRTSDT:Start:DOUBLE:0", "SAFFL:null:BOOLEAN:0"),
				m.getAllColumns().map(c -> c.getName() + ":" + c.getLabel() + ":" + c.getType() + ":" + c.getLength())
						.toList());
		assertEquals("DATE9.", m.getColumn(2).getDisplayFormat());
		// AGE comes back as the Long 34 and the date as the double 21915.0, not as text.
		assertEquals(List.of("S1", 34L, 21915.0, true), row(first, 0));
		// JSON nulls come back as MissingValue.MIS, and Bé keeps its accent through the UTF-8 text
		// fields.
		assertEquals(Arrays.asList("Bé", MissingValue.MIS, MissingValue.MIS, false), row(first, 1));

		IDataTable second = open(cdt, "AE2");
		m = second.getMetaData();
		assertEquals(List.of("AE2", "Events", "OCCDS"), List.of(m.getName(), m.getLabel(), m.getMetaData("Class")));
		assertEquals("Value", m.getColumn(0).getLabel());
		// -2 in a double column reads as -2.0, so it equals the Double in the list.
		assertEquals(List.of(0.5, -2.0), List.of(second.getValue(0, 0), second.getValue(1, 0)));

		// no fragment: the first block; an unknown name fails
		assertEquals("ADSL", open(cdt, null).getMetaData().getName());
		// XX matches no block, so all blocks are skipped and the message names the wanted dataset.
		IOException ex = assertThrows(IOException.class, () -> open(cdt, "XX"));
		assertTrue(ex.getMessage().contains("No dataset XX"), ex.getMessage());
		// without append the file is replaced by one block
		export(adae, cdt, Map.of());
		assertEquals("ADAE", open(cdt, null).getMetaData().getName());
	}
}
