package net.ralsania.datatable.manager.local.define;

import java.util.regex.Pattern;

/** The value kind of a variable, inferred from its observed values (Define-XML data types). */
enum ValueKind {
	INTEGER("integer"), FLOAT("float"), DATE("date"), DATETIME("datetime"), PARTIAL_DATE("partialDate"),
	PARTIAL_DATETIME("partialDatetime"), INCOMPLETE_DATETIME("incompleteDatetime"), TEXT("text");

	// A leading minus is admitted, so "-0" classifies as a number.
	private static final Pattern INTEGER_TEXT = Pattern.compile("-?\\d+");
	/**
	 * Accepts forms like "1.", ".5", "1e5" and "-2.5E-3". A leading plus is not accepted, so "+1"
	 * is TEXT.
	 */
	private static final Pattern NUMBER_TEXT = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
	private static final String ZONE = "(Z|[+-]\\d{2}:\\d{2})?";
	private static final Pattern DATETIME_TEXT = Pattern.compile(
		"\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?" + ZONE);
	private static final Pattern PARTIAL_DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}");
	private static final Pattern PARTIAL_DATETIME_TEXT = Pattern.compile(
		"\\d{4}-\\d{2}-\\d{2}T\\d{2}" + ZONE);
	// Reduced form with dash gaps after the year; classify additionally requires a gap to be present.
	private static final Pattern INCOMPLETE_DATETIME_TEXT = Pattern.compile(
		"\\d{4}(-(\\d{2}|-)){1,2}(T(\\d{2}|-)(:(\\d{2}|-)){0,2})?");

	private final String defineType;

	ValueKind(String aDefineType) {
		defineType = aDefineType;
	}

	String defineType() {
		return defineType;
	}

	/** Kinds that carry a length. */
	boolean hasLength() {
		// Temporal kinds carry no length.
		return this == INTEGER || this == FLOAT || this == TEXT;
	}

	/** Integer or float. */
	boolean isNumeric() {
		return this == INTEGER || this == FLOAT;
	}

	private boolean isTemporal() {
		// Every kind that is neither numeric nor TEXT counts as temporal, including any kind added
		// later.
		return !isNumeric() && this != TEXT;
	}

	/** Classifies one non-empty stored value as text; order matters (integers before floats before dates). */
	static ValueKind classify(String aText) {
		// Every integer text also matches NUMBER_TEXT, so this test must run first.
		if (INTEGER_TEXT.matcher(aText).matches())
			return INTEGER;
		if (NUMBER_TEXT.matcher(aText).matches())
			return FLOAT;
		if (DATE_TEXT.matcher(aText).matches())
			return DATE;
		if (DATETIME_TEXT.matcher(aText).matches())
			return DATETIME;
		if (PARTIAL_DATE_TEXT.matcher(aText).matches())
			return PARTIAL_DATE;
		if (PARTIAL_DATETIME_TEXT.matcher(aText).matches())
			return PARTIAL_DATETIME;
		// Without a dash gap, an unmatched form such as a year-month followed by a time falls
		// through to TEXT.
		if (INCOMPLETE_DATETIME_TEXT.matcher(aText).matches()
			&& (aText.contains("--") || aText.contains("T-") || aText.contains(":-")))
			return INCOMPLETE_DATETIME;
		return TEXT; // "UNK", "TODAY", one stray word among dates: one bad value demotes the column
	}

	/** The count of digits after the decimal point of a numeric value's text, up to any exponent. */
	static int decimalsOf(String aNumberText) {
		int dot = aNumberText.indexOf('.');
		if (dot < 0)
			return 0;
		int end = aNumberText.length();
		int exp = aNumberText.indexOf('e', dot);
		if (exp < 0)
			exp = aNumberText.indexOf('E', dot);
		if (exp >= 0)
			end = exp;
		return end - dot - 1;
	}

	/** Accumulator join across values of one column. */
	ValueKind join(ValueKind aOther) {
		// The join is symmetric. INTEGER with FLOAT gives FLOAT; DATE with DATETIME gives
		// PARTIAL_DATETIME; DATE with PARTIAL_DATE gives PARTIAL_DATE; DATE with INTEGER gives
		// TEXT.
		if (this == aOther)
			return this;
		if (this == TEXT || aOther == TEXT)
			return TEXT;
		if (isNumeric() && aOther.isNumeric())
			return FLOAT;
		if (isTemporal() && aOther.isTemporal()) {
			// incomplete is terminal: one reduced value makes the column incomplete
			if (this == INCOMPLETE_DATETIME || aOther == INCOMPLETE_DATETIME)
				return INCOMPLETE_DATETIME;
			boolean dateOnly = (this == DATE || this == PARTIAL_DATE)
				&& (aOther == DATE || aOther == PARTIAL_DATE);
			return dateOnly ? PARTIAL_DATE : PARTIAL_DATETIME; // the family joins upward to the broadest
		}
		return TEXT; // a number joined to a temporal kind
	}
}
