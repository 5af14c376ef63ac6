/*
 * Checks how MergedTables.build joins a primary table with partner tables. Partners are found by
 * name through the LIB map, which serves as the request's resolver. Each test builds a request
 * with the request helper, adds keyed or supplemental specs, and compares column names, chosen
 * cells, part layout, row mapping and reported issues. Keyed merges are checked for left and inner
 * joins, cardinality, column clashes and partners that cannot be resolved. Supplemental merges are
 * checked for pivoting qualifiers onto whole subjects or onto single records, and for qualifiers
 * that conflict.
 */
package net.ralsania.datatable.impl.merge;

import static net.ralsania.datatable.impl.Tables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.merge.Cardinality;
import net.ralsania.datatable.merge.CardinalityViolationException;
import net.ralsania.datatable.merge.JoinType;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.merge.KeyedMergeSpec;
import net.ralsania.datatable.merge.MergeColumnClashException;
import net.ralsania.datatable.merge.MergeKind;
import net.ralsania.datatable.merge.MergeNaming;
import net.ralsania.datatable.merge.MergeRequest;
import net.ralsania.datatable.merge.MergedPart;
import net.ralsania.datatable.merge.MergedTable;
import net.ralsania.datatable.merge.MergedTables;
import net.ralsania.datatable.merge.SuppMergeSpec;
import net.ralsania.datatable.merge.UnresolvedDataset;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

class MergedTablesTest {

	/**
	 * Header shared by both qualifier tables. A row with empty IDVAR and IDVARVAL qualifies every
	 * record of its USUBJID. Otherwise IDVARVAL picks the record whose IDVAR column holds that
	 * value.
	 */
	static final String SUPP = "STUDYID,RDOMAIN,USUBJID,IDVAR,IDVARVAL,QNAM,QLABEL,QVAL";
	/**
	 * AESEQ is numeric, so qualifier text such as "2" must match by number. S-1 has two records
	 * and S-9 has no DM subject.
	 */
	static final IDataTable AE = table("AE", "STUDYID,DOMAIN,USUBJID,AESEQ:D,AETERM", "S", "AE", "S-1", 1.0, "HEADACHE", "S", "AE", "S-2", 1.0, "NAUSEA",
		"S", "AE", "S-1", 2.0, "RASH", "S", "AE", "S-9", 1.0, "COUGH");
	/**
	 * S-3 has no AE record, so an inner merge from DM drops it.
	 */
	static final IDataTable DM = table("DM", "STUDYID,DOMAIN,USUBJID,AGE:D", "S", "DM", "S-1", 30.0, "S", "DM", "S-2", 40.0, "S", "DM", "S-3", 50.0);
	/**
	 * In SUPPAE, the IDVARVAL " 1" with a leading space still reaches S-2's record. The AETERM row
	 * clashes with a primary column name. The two QDUP rows, "1" and "1.0", address the same S-2
	 * record.
	 */
	static final Map<String, IDataTable> LIB = Map.of("AE", AE, "DM", DM,
		"SUPPDM", table("SUPPDM", SUPP, "S", "DM", "S-1", "", "", "RACE1", "Race 1", "ASIAN", "S", "DM", "S-2", "", "", "RACE1", "Race 1", "WHITE",
			"S", "DM", "S-2", "", "", "RACE2", "Race 2", "BLACK"),
		"SUPPAE", table("SUPPAE", SUPP, "S", "AE", "S-1", "AESEQ", "2", "AETRTEM", "Emergent", "Y", "S", "AE", "S-2", "AESEQ", " 1", "AETRTEM", "Emergent", "N",
			"S", "AE", "S-1", "", "", "AETERM", "", "x", "S", "AE", "S-2", "AESEQ", "1", "QDUP", "", "a", "S", "AE", "S-2", "AESEQ", "1.0", "QDUP", "", "b"));

	/**
	 * Map.get yields null for an unknown name, and build reports that name as an UnresolvedDataset
	 * instead of failing.
	 */
	static MergeRequest.MergeRequestBuilder request(IDataTable aPrimary) {
		return MergeRequest.builder().primary(aPrimary).resolver(LIB::get);
	}

	/**
	 * Returns the builder rather than a spec, so each test can still set the join type or
	 * cardinality before build.
	 */
	static KeyedMergeSpec.KeyedMergeSpecBuilder dmBySubject() {
		return KeyedMergeSpec.builder().qualifier("DM").key(KeyColumn.of("USUBJID"));
	}

	@Test
	void keyedLeftMergeKeepsEveryPrimaryRowWithQualifiedColumnsAndFlag() {
		// MANY_TO_ONE holds because S-1 appears twice in AE but once in DM. matchedFlags adds the
		// DM._matched_ column.
		MergedTable m = MergedTables.build(request(AE).keyed(dmBySubject().joinType(JoinType.LEFT).cardinality(Cardinality.MANY_TO_ONE).build())
			.matchedFlags(true).build());
		// With default naming every DM column gets the qualifier prefix, even names that AE
		// already has.
		assertEquals(List.of("STUDYID", "DOMAIN", "USUBJID", "AESEQ", "AETERM", "DM.STUDYID", "DM.DOMAIN", "DM.USUBJID", "DM.AGE", "DM._matched_"), names(m));
		// COUGH belongs to S-9, which has no DM row. The left join keeps it with AGE missing and
		// the flag false.
		assertEquals(List.of(row("HEADACHE", 30.0, true), row("NAUSEA", 40.0, true), row("RASH", 30.0, true), row("COUGH", MissingValue.MIS, false)),
			rows(m, "AETERM", "DM.AGE", "DM._matched_"));
		// A left join with a one-row partner keeps primary rows one to one, so no row map is
		// needed.
		assertFalse(m.isRowMapped());
		// AE covers columns 0 to 4 with no flag column (-1). DM starts at column 5 and spans five
		// columns: its four columns plus the flag at index 9.
		assertEquals(List.of(new MergedPart(MergeKind.PRIMARY, "AE", "AE", 0, 5, -1), new MergedPart(MergeKind.KEYED, "DM", "DM", 5, 5, 9)), m.parts());
		// Column 8 is DM.AGE, which lies inside DM's range of 5 to 9.
		assertEquals(m.parts().get(1), m.partOf(8));
	}

	@Test
	void innerMergeDropsAndRepeatsRows() {
		// browser naming skips names the primary has; DM's row S-3 is unmatched, AE's S-9 dropped, S-1 repeated
		MergedTable m = MergedTables.build(request(DM).naming(MergeNaming.BROWSER).keyed(KeyedMergeSpec.builder().qualifier("AE").key(KeyColumn.of("USUBJID")).build()).build());
		// Browser naming leaves out STUDYID, DOMAIN and USUBJID from AE, because DM already has
		// them, and adds the rest unqualified.
		assertEquals(List.of("STUDYID", "DOMAIN", "USUBJID", "AGE", "AESEQ", "AETERM"), names(m));
		assertEquals(List.of(row("S-1", "HEADACHE"), row("S-1", "RASH"), row("S-2", "NAUSEA")), rows(m, "USUBJID", "AETERM"));
		// Rows are repeated and dropped, so a row map exists. Merged row 2 (S-2, NAUSEA) comes
		// from DM row 1.
		assertTrue(m.isRowMapped());
		assertEquals(1, m.primaryRowOf(2));
		// cardinality, clashes and unresolved partners
		assertThrows(CardinalityViolationException.class, () -> MergedTables.build(request(DM).keyed(KeyedMergeSpec.builder().qualifier("AE")
			.key(KeyColumn.of("USUBJID")).cardinality(Cardinality.ONE_TO_ONE).build()).build()));
		// Merging DM twice under the same qualifier produces the DM.* names twice, which is a
		// clash.
		assertThrows(MergeColumnClashException.class, () -> MergedTables.build(request(AE).keyed(dmBySubject().build()).keyed(dmBySubject().build()).build()));
		// Neither XX nor SUPPXX is in LIB, yet the merge still builds and lists both as
		// unresolved.
		MergedTable u = MergedTables.build(request(DM).keyed(KeyedMergeSpec.builder().qualifier("XX").key(KeyColumn.of("USUBJID")).build())
			.supp(SuppMergeSpec.builder().suppDataset("SUPPXX").build()).build());
		assertEquals(List.of(new UnresolvedDataset(MergeKind.KEYED, "XX"), new UnresolvedDataset(MergeKind.SUPP, "SUPPXX")), u.unresolvedDatasets());
		// Only DM's own four columns remain.
		assertEquals(4, u.getColumnCount());
	}

	@Test
	void suppMergePivotsQualifiersOntoTheirRecords() {
		// No data set is named, and the part below shows that SUPPDM was used.
		MergedTable s = MergedTables.build(request(DM).supp(SuppMergeSpec.builder().build()).build());
		assertEquals(List.of("STUDYID", "DOMAIN", "USUBJID", "AGE", "RACE1", "RACE2"), names(s));
		// Subject-level qualifiers land on the subject's record. S-3 has none and gets empty text,
		// not a missing value.
		assertEquals(List.of(row("S-1", "ASIAN", ""), row("S-2", "WHITE", "BLACK"), row("S-3", "", "")), rows(s, "USUBJID", "RACE1", "RACE2"));
		assertEquals(Set.of("RACE1", "RACE2"), s.suppQnams());
		// The column label comes from QLABEL.
		assertEquals("Race 2", s.getMetaData().getColumn("RACE2").getLabel());
		// The SUPPDM part starts at column 4, spans RACE1 and RACE2, and has no flag column.
		assertEquals(new MergedPart(MergeKind.SUPP, "DM", "SUPPDM", 4, 2, -1), s.parts().get(1));
		// IDVAR/IDVARVAL address single records: the text 2 matches AESEQ 2.0; a qualifier named like a column is
		// skipped, two rows qualifying one record supply none and are reported
		MergedTable a = MergedTables.build(request(AE).supp(SuppMergeSpec.builder().build()).build());
		// AETERM is skipped because the primary already has that column. QDUP still gets a column,
		// which stays empty.
		assertEquals(List.of("STUDYID", "DOMAIN", "USUBJID", "AESEQ", "AETERM", "AETRTEM", "QDUP"), names(a));
		// In AE order: S-1/1 has no qualifier, S-2/1 matches " 1" and gets N, S-1/2 matches "2"
		// and gets Y, and S-9 gets nothing.
		assertEquals(List.of(row(1.0, "", ""), row(1.0, "N", ""), row(2.0, "Y", ""), row(1.0, "", "")), rows(a, "AESEQ", "AETRTEM", "QDUP"));
		// The issue lists the two QDUP rows by zero-based index 3 and 4. The message below shows
		// the same rows as 4 and 5.
		assertEquals(List.of(3L, 4L), a.issues().get(0).sourceRows());
		// The error text is attached to the QDUP column, index 6, as MERGE_ERROR metadata.
		assertEquals("SUPPAE: qualifier QDUP: more than one row qualifies one record (rows 4, 5)", a.getMetaData().getColumn(6).getMetaData("MERGE_ERROR"));
	}
}
