/*
 * Tests how define.xml files work with the manager: a define.xml beside a table decodes its coded
 * values through the codelists, one attached to a library replaces a plain metadata table, and
 * define.xml files are planned and written for exported datasets. DEFINE describes DM and VS with
 * three codelists, and DM_JSON is a Dataset-JSON DM whose columns name those codelists as display
 * formats. library() builds a two-member .rda workspace from CSV files, which the library tests
 * attach to, plan for, export through exportAsDsj and write define.xml for. Planning comes before
 * exporting, since the export properties come from the plan, and writeDefine then gets the names
 * of the datasets written.
 */
package net.ralsania.datatable.manager.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.DataTableManagerFactory;
import net.ralsania.datatable.manager.DefineExportPlan;
import net.ralsania.datatable.manager.DefineOptions;
import net.ralsania.datatable.manager.DefineWriteResult;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.metadata.IDataTableMetadata;
import net.ralsania.datatable.metadata.IMetadataLibrary;
import net.ralsania.datatable.provider.define.metadata.DefineMetadataLibrary;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;
import net.ralsania.datatable.provider.rds.RdataProviderSupplier;
import net.ralsania.datatable.values.DataValueType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** define.xml jobs: codelists as formats, define.xml as library metadata, plan and write define.xml. */
class DefineJobsTest {

	/**
	 * Declares DM and VS item groups, each with a leaf file name; the codelists are text SEXCL
	 * (aliased $SEX), integer ARMN with a single decode, and enumerated VSTESTCD with no decodes.
	 */
	static final String DEFINE = """
			<?xml version="1.0" encoding="UTF-8"?>
			<ODM xmlns="http://www.cdisc.org/ns/odm/v1.3" xmlns:def="http://www.cdisc.org/ns/def/v2.1"
			  xmlns:xlink="http://www.w3.org/1999/xlink" FileType="Snapshot" FileOID="DEF.X" ODMVersion="1.3.2">
			 <Study OID="ST.X">
			  <GlobalVariables><StudyName>XSTUDY</StudyName><StudyDescription>X</StudyDescription>
			   <ProtocolName>X</ProtocolName></GlobalVariables>
			  <MetaDataVersion OID="MDV.X" Name="X" def:DefineVersion="2.1.0">
			   <def:Standards><def:Standard OID="STD.1" Name="SDTMIG" Type="IG" Version="3.3" Status="Final"/>
			    <def:Standard OID="STD.2" Name="CDISC/NCI" Type="CT" PublishingSet="SDTM" Version="2024-03-29"/></def:Standards>
			   <ItemGroupDef OID="IG.DM" Name="DM" Repeating="No" Purpose="Tabulation" def:ArchiveLocationID="LF.DM">
			    <Description><TranslatedText xml:lang="en">Demographics</TranslatedText></Description>
			    <ItemRef ItemOID="IT.USUBJID" OrderNumber="1" Mandatory="Yes" KeySequence="1" Role="Identifier"/>
			    <ItemRef ItemOID="IT.DM.SEX" OrderNumber="2" Mandatory="Yes" Role="Record Qualifier"/>
			    <ItemRef ItemOID="IT.DM.ARMN" OrderNumber="3" Mandatory="No"/>
			    <def:Class Name="SPECIAL PURPOSE"/>
			    <def:leaf ID="LF.DM" xlink:href="dm.xpt"><def:title>dm.xpt</def:title></def:leaf>
			   </ItemGroupDef>
			   <ItemGroupDef OID="IG.VS" Name="VS" Repeating="Yes" Purpose="Tabulation" def:ArchiveLocationID="LF.VS">
			    <Description><TranslatedText xml:lang="en">Vital Signs</TranslatedText></Description>
			    <ItemRef ItemOID="IT.USUBJID" OrderNumber="1" Mandatory="Yes" KeySequence="1"/>
			    <ItemRef ItemOID="IT.VS.VSTESTCD" OrderNumber="2" Mandatory="Yes" KeySequence="2"/>
			    <def:Class Name="FINDINGS"/>
			    <def:leaf ID="LF.VS" xlink:href="vs.xpt"><def:title>vs.xpt</def:title></def:leaf>
			   </ItemGroupDef>
			   <ItemDef OID="IT.USUBJID" Name="USUBJID" DataType="text" Length="8">
			    <Description><TranslatedText xml:lang="en">Unique Subject Identifier</TranslatedText></Description></ItemDef>
			   <ItemDef OID="IT.DM.SEX" Name="SEX" DataType="text" Length="1">
			    <Description><TranslatedText xml:lang="en">Sex</TranslatedText></Description>
			    <CodeListRef CodeListOID="CL.SEX"/></ItemDef>
			   <ItemDef OID="IT.DM.ARMN" Name="ARMN" DataType="integer" Length="8">
			    <CodeListRef CodeListOID="CL.ARMN"/></ItemDef>
			   <ItemDef OID="IT.VS.VSTESTCD" Name="VSTESTCD" DataType="text" Length="8">
			    <CodeListRef CodeListOID="CL.VSTESTCD"/></ItemDef>
			   <CodeList OID="CL.SEX" Name="SEXCL" DataType="text" SASFormatName="$SEX">
			    <CodeListItem CodedValue="F"><Decode><TranslatedText xml:lang="en">Female</TranslatedText></Decode></CodeListItem>
			    <CodeListItem CodedValue="M"><Decode><TranslatedText xml:lang="en">Male</TranslatedText></Decode></CodeListItem>
			   </CodeList>
			   <CodeList OID="CL.ARMN" Name="ARMN" DataType="integer">
			    <CodeListItem CodedValue="1"><Decode><TranslatedText>Placebo</TranslatedText></Decode></CodeListItem>
			   </CodeList>
			   <CodeList OID="CL.VSTESTCD" Name="VSTESTCD" DataType="text">
			    <EnumeratedItem CodedValue="HEIGHT"/><EnumeratedItem CodedValue="WEIGHT"/></CodeList>
			  </MetaDataVersion>
			 </Study>
			</ODM>
			""";

	/** A Dataset-JSON DM whose columns name the define.xml codelists as display formats. */
	static final String DM_JSON = """
			{"datasetJSONVersion":"1.1.0","itemGroupOID":"IG.DM","records":2,"name":"DM","label":"Demographics",
			 "columns":[{"itemOID":"IT.USUBJID","name":"USUBJID","dataType":"string"},
			  {"itemOID":"IT.DM.SEX","name":"SEX","dataType":"string","displayFormat":"$SEX."},
			  {"itemOID":"IT.DM.ARMN","name":"ARMN","dataType":"integer","displayFormat":"ARMN."},
			  {"itemOID":"IT.DM.RACE","name":"RACE","dataType":"string","displayFormat":"$RACE."}],
			 "rows":[["S1","F",1,"ASIAN"],["S2","U",2,null]]}
			""";

	/**
	 * Formats one cell of an opened table and returns its display text.
	 */
	static String formatted(IDataTable aTable, long aRow, String aColumn) {
		return aTable.getFormattedDataValue(aRow, aColumn).getFormatted();
	}

	@Test
	void defineBesideTableDecodesItsValues(@TempDir Path aDir) throws IOException {
		Files.writeString(aDir.resolve("define.xml"), DEFINE);
		Files.writeString(aDir.resolve("dm.json"), DM_JSON);
		IDataTableManager mgr = DataTableManagerFactory.newInstance();
		// The two extra arguments are left null; opening the table is enough for the define.xml in
		// the same folder to be found.
		IDataTable dm = mgr.getDataTable(mgr.getDataTableRef(aDir.resolve("dm.json").toUri(), null, null, null));
		// found by the codelist's SASFormatName (an alias), and by the $-less name of a numeric codelist
		assertEquals("Female", formatted(dm, 0, "SEX"));
		assertEquals("Placebo", formatted(dm, 0, "ARMN"));
		// codes the codelist lacks, and columns whose format no codelist names, keep their value
		assertEquals("U", formatted(dm, 1, "SEX"));
		assertEquals("2", formatted(dm, 1, "ARMN"));
		// RACE names $RACE, which no codelist in DEFINE declares.
		assertEquals("ASIAN", formatted(dm, 0, "RACE"));
		// the codelist's characteristics come with the format
		IDataTableRef ref = mgr.getDataTableRef(aDir.resolve("dm.json").toUri(), null, null, null);
		// Column index 1 is SEX; the format carries the OID of its codelist as metadata.
		assertEquals("CL.SEX", mgr.getFormat(ref, 1).getMetaData("oid"));
		// a define.xml that can't be read leaves the table readable, undecoded
		Path bad = Files.createDirectories(aDir.resolve("bad"));
		Files.writeString(bad.resolve("define.xml"), "<notODM/>");
		Files.writeString(bad.resolve("dm.json"), DM_JSON);
		// Row 0 keeps its raw value F because the unreadable define.xml gives no codelists.
		assertEquals("F", formatted(mgr.getDataTable(mgr.getDataTableRef(bad.resolve("dm.json").toUri(), null, null,
				null)), 0, "SEX"));
	}

	/** A .rda workspace library holding DM and VS (Findings), written from CSV tables through the manager. */
	static IDataTableLibraryRef library(IDataTableManager aManager, Path aDir) throws IOException {
		// The CSV sources sit in a subfolder so the workspace and later outputs stay apart from
		// them.
		Path src = Files.createDirectories(aDir.resolve("src"));
		Files.writeString(src.resolve("dm.csv"), "USUBJID,SEX,AGE\nS1,F,34\nS2,M,61\n");
		Files.writeString(src.resolve("vs.csv"), "USUBJID,VSTESTCD,VSTEST,VSORRES,VSORRESU\n"
				+ "S1,HEIGHT,Height,172,cm\nS1,WEIGHT,Weight,70.5,kg\nS2,HEIGHT,Height,160,cm\nS2,WEIGHT,Weight,81,kg\n");
		Path rda = aDir.resolve("lib.rda");
		for (String name : List.of("dm", "vs")) {
			IDataTableRef t = aManager.getDataTableRef(src.resolve(name + ".csv").toUri(), null, null, null);
			// Finds the Append property by name among the .rda export properties and sets it to
			// true, failing if there is none, so VS is added beside DM rather than replacing it.
			Map<Property, String> append = Map.of(aManager.getExportProperties("lib.rda", RdataProviderSupplier.FI_RDA)
					.stream().filter(p -> p.name().equals("Append")).findFirst().orElseThrow(), "true");
			aManager.exportDataTable(t, RdataProviderSupplier.FI_RDA, append, rda, null);
		}
		// The library is opened only after both members are written.
		return aManager.getLibraryRef(rda.toUri(), null, null, null);
	}

	@Test
	void attachDefineToLibraryAndMetadataAsTable(@TempDir Path aDir) throws IOException {
		IDataTableManager mgr = DataTableManagerFactory.newInstance();
		IDataTableLibraryRef lib = library(mgr, aDir);
		// a metadata table is attached as before; a define.xml replaces it
		Path csv = Files.writeString(aDir.resolve("meta.csv"), "DATASET,VARIABLE,KEYSEQ\ndm,USUBJID,2\n");
		// The metadata table sets USUBJID of dm to key sequence 2.
		mgr.attachMetadata(lib, csv.toUri(), null);
		// A metadata table records no SourceUri.
		assertEquals(Optional.empty(), mgr.getMetadataLibrary(lib).getMetaValue("SourceUri"));
		// The member is found as DM although the CSV names dm, and its first column carries key
		// sequence 2.
		assertEquals(2, mgr.getMetadataLibrary(lib).getDataTable("DM").orElseThrow().getColumns().get(0).getKeySequence());
		Path define = Files.writeString(aDir.resolve("define.xml"), DEFINE);
		// Attaching a define.xml replaces the table metadata attached before.
		mgr.attachMetadata(lib, define.toUri(), null);

		IMetadataLibrary md = mgr.getMetadataLibrary(lib);
		// The library's name comes from the StudyName.
		assertEquals("XSTUDY", md.getName());
		assertEquals(Optional.of(define.toUri().toString()), md.getMetaValue("SourceUri"));
		assertEquals(Optional.of("SDTMIG"), md.getMetaValue("StandardName"));
		assertEquals(Optional.of("3.3"), md.getMetaValue("StandardVersion"));
		assertEquals(Optional.of("2.1.0"), md.getMetaValue("DefineVersion"));
		// The lower-case dm finds the DM item group.
		IDataTableMetadata dm = md.getDataTable("dm").orElseThrow();
		assertEquals("Demographics", dm.getLabel());
		// The leaf's dm.xpt is resolved against the define.xml's folder.
		assertEquals(aDir.resolve("dm.xpt").toUri(), dm.getTableURI());

		// one row per member column; key sequence, role and codelist come from the define.xml
		IDataTable mt = mgr.getDataTable(mgr.getMetadataAsTable(lib));
		Map<String, String> rows = new HashMap<>();
		for (long i = 0; i < mt.getRowCount(); i++) {
			// A copy of the loop index, because the lambda below needs an effectively final
			// variable.
			long r = i;
			rows.put(mt.getValue(r, mt.getColumnIndex("DATASET")) + "." + mt.getValue(r, mt.getColumnIndex("VARIABLE")),
					List.of("KEYSEQ", "ROLE", "CODELIST").stream()
							.map(c -> String.valueOf(mt.getValue(r, mt.getColumnIndex(c)))).toList().toString());
		}
		// Eight rows: DM's three member columns (USUBJID, SEX, AGE) plus VS's five.
		assertEquals(8, rows.size());
		// USUBJID has key sequence 1 and role Identifier in the DM group but no codelist, and
		// unset fields print as empty texts.
		assertEquals("[1, Identifier, ]", rows.get("dm.USUBJID"));
		assertEquals("[, Record Qualifier, SEXCL]", rows.get("dm.SEX"));
		assertEquals("[2, , VSTESTCD]", rows.get("vs.VSTESTCD"));
		// AGE is a member column that the define.xml does not describe, so all three fields are
		// empty.
		assertEquals("[, , ]", rows.get("dm.AGE"));

		// its codelists join the library's format catalog
		assertEquals(List.of("F", "M"), mgr.getFormatKeys(mgr.getFormat(mgr.getFormatCatalog(lib), "$SEXCL",
				DataValueType.STRING)).toList());
	}

	/** Exports the members to Dataset-JSON with the plan's properties; returns the names written. */
	static List<String> exportAsDsj(IDataTableManager aManager, IDataTableLibraryRef aLibrary, DefineExportPlan aPlan,
			Path aOut) throws IOException {
		// The member names are collected first and returned so the caller can pass them to
		// writeDefine.
		List<String> names = aManager.getLibraryMembers(aLibrary).map(ILibraryMemberRef::getName).toList();
		for (ILibraryMemberRef m : aManager.getLibraryMembers(aLibrary).toList()) {
			Map<Property, String> props = new HashMap<>();
			// Sets only the Dataset-JSON export properties for which the plan gives a value for
			// this member, matching them by property name.
			aManager.getExportProperties(m.getName() + ".json", DsjProviderSupplier.FI_DSJ_JSON).forEach(p -> {
				String v = aPlan.exportPropertiesFor(m.getName()).get(p.name());
				if (v != null) {
					props.put(p, v);
				}
			});
			// Each member is written as <name>.json into the output folder.
			aManager.exportDataTable(aManager.getDataTableRef(m, null, null, null), DsjProviderSupplier.FI_DSJ_JSON,
					props, aOut.resolve(m.getName() + ".json"), null);
		}
		return names;
	}

	@Test
	void planAndWriteGeneratedDefine(@TempDir Path aDir) throws IOException {
		IDataTableManager mgr = DataTableManagerFactory.newInstance();
		IDataTableLibraryRef lib = library(mgr, aDir);
		// The plan is not applicable for the .rda format.
		assertFalse(mgr.planDefineExport(lib, RdataProviderSupplier.FI_RDA).applicable());
		DefineExportPlan plan = mgr.planDefineExport(lib, DsjProviderSupplier.FI_DSJ_JSON);
		assertTrue(plan.applicable());
		Map<String, String> vs = plan.exportPropertiesFor("vs");
		// Each dataset is pointed at the define.xml written beside it.
		assertEquals("define.xml", vs.get("metaDataRef"));

		Path out = Files.createDirectories(aDir.resolve("out"));
		List<String> names = exportAsDsj(mgr, lib, plan, out);
		// A fixed creation time is passed so the generated file does not depend on the clock.
		DefineWriteResult res = mgr.writeDefine(lib, names, out, DsjProviderSupplier.FI_DSJ_JSON,
				"2024-01-02T03:04:05");
		// No define.xml is attached to this library, so one is generated rather than copied.
		assertEquals(DefineWriteResult.Outcome.GENERATED, res.outcome());

		// the written define.xml parses again and agrees with the datasets written by the plan
		IMetadataLibrary back = DefineMetadataLibrary.of(out.resolve("define.xml").toUri());
		IDataTableMetadata vsMd = back.getDataTable("vs").orElseThrow();
		// The generated leaf points at the vs.json written in the output folder.
		assertEquals(out.resolve("vs.json").toUri(), vsMd.getTableURI());
		assertEquals(Optional.of(vs.get("itemGroupOID")), vsMd.getMetaValue("itemGroupOID"));
		assertEquals(List.of("USUBJID", "VSTESTCD", "VSTEST", "VSORRES", "VSORRESU"),
				vsMd.getColumns().stream().map(c -> c.getName()).toList());
		IDataTable vsJson = mgr.getDataTable(mgr.getDataTableRef(out.resolve("vs.json").toUri(), null, null, null));
		// The studyOID the plan put into vs.json matches the value it planned.
		assertEquals(vs.get("studyOID"), vsJson.getMetaData().getMetaData("studyOID"));
		// value-level metadata: the results of the Findings dataset are described per test code
		String xml = Files.readString(out.resolve("define.xml"));
		assertTrue(xml.contains("<def:ValueListDef") && xml.contains("<def:WhereClauseDef"), xml);
		// The value list has a where clause on WEIGHT, one of the VS test codes.
		assertTrue(xml.contains("CheckValue>WEIGHT</"), xml);
		// unless value-level metadata is turned off
		mgr.writeDefine(lib, names, out, DsjProviderSupplier.FI_DSJ_JSON, "2024-01-02T03:04:05",
				DefineOptions.builder().valueLevel(false).build());
		// Rewriting with value-level metadata turned off leaves no value list in the file.
		assertFalse(Files.readString(out.resolve("define.xml")).contains("ValueListDef"));
	}

	@Test
	void writeCopiesTheSourceDefinePrunedToTheDatasetsWritten(@TempDir Path aDir) throws IOException {
		IDataTableManager mgr = DataTableManagerFactory.newInstance();
		IDataTableLibraryRef lib = library(mgr, aDir);
		Path define = Files.writeString(aDir.resolve("define.xml"), DEFINE);
		mgr.attachMetadata(lib, define.toUri(), null);
		// with a source define.xml the plan only points the datasets at it
		DefineExportPlan plan = mgr.planDefineExport(lib, DsjProviderSupplier.FI_DSJ_NDJSON);
		// The plan's properties for dm are only the metaDataRef.
		assertEquals(Map.of("metaDataRef", "define.xml"), plan.exportPropertiesFor("dm"));

		Path out = Files.createDirectories(aDir.resolve("out"));
		// DM and AE are named as written; AE is not in the source define.xml and VS is not
		// written.
		DefineWriteResult res = mgr.writeDefine(lib, List.of("DM", "AE"), out, DsjProviderSupplier.FI_DSJ_NDJSON,
				"2024-01-02T03:04:05");
		assertEquals(DefineWriteResult.Outcome.COPIED, res.outcome());
		// The result message names AE, the dataset the source define.xml lacks.
		assertTrue(res.message().contains("AE"), res.message());

		IMetadataLibrary back = DefineMetadataLibrary.of(out.resolve("define.xml").toUri());
		// Only DM is kept: VS is pruned because it was not written.
		assertEquals(List.of("DM"), back.getDataTables().stream().map(IDataTableMetadata::getName).toList());
		// The leaf now points at dm.ndjson in the output folder instead of dm.xpt.
		assertEquals(out.resolve("dm.ndjson").toUri(), back.getDataTable("DM").orElseThrow().getTableURI());
	}
}
