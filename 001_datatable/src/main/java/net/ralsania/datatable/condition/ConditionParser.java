/*
 * Turns filter text such as `age >= 18 AND name IN ('a', 'b')` into an ICondition tree by
 * recursive descent. ConditionTokenizer splits the text into tokens and holds the current one,
 * which all parse methods share. Each parse step starts with the current token on the condition's
 * first token and leaves it on its last token, so the caller calls nextToken to see what follows.
 * Column tests, parenthesised groups and runs of one repeated AND/OR operator become nested
 * conditions. Any syntax error throws IllegalArgumentException.
 */
package net.ralsania.datatable.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.CustomLog;
import lombok.Getter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.DataValueVariable;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Parses conditions for filters etc. from a string.
 * 
 */
@CustomLog
public class ConditionParser {
	
	/**
	 * When null, any identifier is accepted as a column name and IN numbers default to DOUBLE.
	 */
	private final @Nullable DataTableMeta tableMeta;
	
	public ConditionParser(@Nullable DataTableMeta aTable) {
		tableMeta = aTable;
	}
	
	/**
	 * Tries to parse a condition from a string.
	 * @param aString the string to parse
	 * @return the parsed condition or null if the string contains no condition
	 * @throws IllegalArgumentException if the condition is invalid
	 */
	public @Nullable ICondition parse(String aString) {
		ConditionTokenizer ct = new ConditionTokenizer(aString);
		// Primes the tokenizer so parseNext finds the first token as current; empty or
		// all-whitespace input yields no token, and parse returns null.
		ct.nextToken();
		ICondition cond = parseNext(ct);
		if(cond == null) {
			return null;
		}
		// Reads the token after the first condition: null means a single condition, and anything
		// else must be a combination operator.
		ConditionToken tk = ct.nextToken();
		if(tk == null) {
			return cond;
		}
		return parseConditionList(cond, tk, ct, null);
	}
	
	/**
	 * Collects conditions joined by one operator, e.g. `a=1 AND b=2 AND c=3` gives one
	 * ConditionStacked of three with AND. Mixing operators on one level, as in `a=1 AND b=2 OR
	 * c=3`, throws at OR, so parentheses must group them. aTerminator is null at top level, where
	 * end of input ends the list, or ")" inside a group, where the current token is left on the
	 * closing parenthesis.
	 */
	private ICondition parseConditionList(ICondition aFirstCondition, ConditionToken aOperatorToken, ConditionTokenizer aTokenizer, @Nullable String aTerminator) {
		ConcatOperator cop = getAsCombinationOperator(aOperatorToken);
		if(cop == null) {
			throw createInvalidConditionAt(aOperatorToken);
		}
		List<ICondition> conds = new ArrayList<>();
		conds.add(aFirstCondition);
		ConditionToken tk;
		ConcatOperator cop2;
		do {
			aTokenizer.nextToken();
			ICondition cond = parseNext(aTokenizer);
			if(cond == null) {
				throw createInvalidConditionAt(null);
			}
			conds.add(cond);
			tk = aTokenizer.nextToken();
			if(isTerminator(tk, aTerminator)) {
				return ConditionStacked.builder()
					.conditions(conds.toArray(ICondition[]::new))
					.operator(cop)
					.build();
			}
			cop2 = getAsCombinationOperator(tk);
		} while(cop2 == cop);
		throw createInvalidConditionAt(tk);
	}
	
	/**
	 * Inside a group, end of input before the terminator throws instead of returning false.
	 */
	private boolean isTerminator(@Nullable ConditionToken aToken, @Nullable String aTerminator) {
		if(aTerminator == null) {
			return aToken == null;
		} else if(aToken == null) {
			throw createInvalidConditionAt(null);
		}
		return aTerminator.equals(aToken.getText());
	}
	
	/**
	 * Entered with IS current; accepts `IS missing` and `IS NOT missing`, each word
	 * case-insensitive, and leaves the current token on `missing`.
	 */
	private ICondition parseCondMissing(String aName, ConditionTokenizer aTokenizer) {
		ConditionToken t1 = Objects.requireNonNull(aTokenizer.currentToken());
		if(!t1.getText().equalsIgnoreCase("IS")) {
			throw createInvalidConditionAt(t1);
		}
		ConditionToken t2 = aTokenizer.nextToken();
		if(t2 == null) {
			throw createInvalidConditionAt(null);
		}
		boolean negated = false;
		if(t2.getText().equalsIgnoreCase("NOT")) {
			negated = true;
			t2 = aTokenizer.nextToken();
			if(t2 == null) {
				throw createInvalidConditionAt(null);
			}
		}
		if(t2.getText().equalsIgnoreCase("missing")) {
			return ConditionMissing.builder()
				.column(aName)
				.negated(negated)
				.build();
		}
		throw createInvalidConditionAt(t2);
	}
	
	/**
	 * Entered with IN current and reads values up to `)`. Commas are skipped, so their placement
	 * is not checked. Strings are only allowed for string columns or unknown columns. Numbers take
	 * the column's type. Tokens like `.A` become missing values. End of input before `)` throws.
	 */
	private ICondition parseCondIn(String aName, ConditionTokenizer aTokenizer) {
		ConditionToken t1 = Objects.requireNonNull(aTokenizer.currentToken());
		if(!t1.getText().equalsIgnoreCase("IN")) {
			throw createInvalidConditionAt(t1);
		}
		ConditionToken t3 = aTokenizer.nextToken();
		if(t3 == null) {
			throw createInvalidConditionAt(null);
		} else if(!t3.getText().equals("(")) {
			throw createInvalidConditionAt(t3);
		}
		DataTableColumnMeta col = getValidColumn(aName);
		List<IDataValue> values = new ArrayList<>();
		while((t3 = aTokenizer.nextToken()) != null) {
			if(t3.getType() == ConditionTokenType.SPECIAL) {
				if(t3.getText().equals(")")) {
					return ConditionIn.builder()
						.column(aName)
						.values(values.toArray(IDataValue[]::new))
						.build();
				} else if(t3.getText().equals(",")) {
					continue;
				} else if(t3.getText().startsWith(".")) {
					MissingValue mv = getAsMissingValue(t3.getText());
					if(mv != null) {
						values.add(DataValueSupport.getAsDataValue(mv, DataValueType.MISSING));
						continue;
					}
				}
				// Reached by special tokens other than `)`, `,` or a known missing-value code,
				// e.g. `=`.
				throw createInvalidConditionAt(t3);
			} else if(t3.getType() == ConditionTokenType.STRING) {
				if(col == null || col.getType() == DataValueType.STRING) {
					values.add(DataValueSupport.getAsDataValue(t3.getStringValue(), DataValueType.STRING));
				} else {
					throw createInvalidConditionAt(t3);
				}
			} else if(t3.getType() == ConditionTokenType.NUMBER) {
				DataValueType t = col != null ? col.getType() : DataValueType.DOUBLE;
				values.add(DataValueSupport.getAsDataValue(t3.getStringValue(), t));
			} else {
				throw createInvalidConditionAt(t3);
			}
		}
		throw createInvalidConditionAt(null);
	}
	
	/**
	 * Reads the value after the operator. It may be a quoted string, a number (always DOUBLE here,
	 * unlike IN lists) or a missing-value code. It may also be another column, which becomes a
	 * DataValueVariable, so `a < b` compares two columns.
	 */
	private ICondition parseCondSimple(String aName, ConditionOperator aOperator, ConditionTokenizer aTokenizer) {
		ConditionToken t3 = aTokenizer.nextToken();
		if(t3 == null) {
			throw createInvalidConditionAt(null);
		}
		if(t3.getType() == ConditionTokenType.STRING) {
			return ConditionSimple.builder()
				.column(aName)
				.operator(aOperator)
				.value(DataValueSupport.getAsDataValue(t3.getStringValue(), DataValueType.STRING))
				.build();
		} else if(t3.getType() == ConditionTokenType.NUMBER) {
			String str = t3.getText();
			return ConditionSimple.builder()
				.column(aName)
				.operator(aOperator)
				.value(DataValueSupport.getAsDataValue(str, DataValueType.DOUBLE))
				.build();
		} else if(t3.getText().startsWith(".")) {
			MissingValue mv = getAsMissingValue(t3.getText());
			if(mv != null) {
				return ConditionSimple.builder()
					.column(aName)
					.operator(aOperator)
					.value(DataValueSupport.getAsDataValue(mv, DataValueType.MISSING))
					.build();
			}
		}
		if(t3.getType() == ConditionTokenType.IDENTIFIER) {
			String str = getValidColumnName(t3.getText());
			if(str == null) {
				throw createInvalidConditionAt(t3);
			}
			return ConditionSimple.builder()
				.column(aName)
				.operator(aOperator)
				.value(new DataValueVariable(str))
				.build();
		}
		throw createInvalidConditionAt(t3);
	}
	
	/**
	 * Returns null only when no token is left. A leading identifier is a column followed by IS, IN
	 * or a comparison. A leading `(` opens a group that wraps a single condition or a combination
	 * list ending at `)`, and groups nest to any depth.
	 */
	private @Nullable ICondition parseNext(ConditionTokenizer aTokenizer) {
		ConditionToken t1 = aTokenizer.currentToken();
		if(t1 == null) {
			return null;
		}
		if(t1.getType() == ConditionTokenType.IDENTIFIER) {
			// condition starts with identifier -> must be column name
			String name = getValidColumnName(t1.getText());
			if(name == null) {
				throw createInvalidConditionAt(t1);
			}
			ConditionToken t2 = aTokenizer.nextToken();
			if(t2 == null) {
				throw createInvalidConditionAt(null);
			}
			if(t2.getText().equalsIgnoreCase("IS")) {
				return parseCondMissing(name, aTokenizer);
			}
			// Word operators such as IN are matched by exact enum constant name.
			ConditionOperator co = getAsOperator(t2);
			if(co == null) {
				throw createInvalidConditionAt(t2);
			}
			if(co == ConditionOperator.IN) {
				return parseCondIn(name, aTokenizer);
			}
			return parseCondSimple(name, co, aTokenizer);
		} else if(t1.getText().equals("(")) {
			aTokenizer.nextToken();
			ICondition cond = parseNext(aTokenizer);
			ConditionToken tk = aTokenizer.nextToken();
			if(tk == null) {
				throw createInvalidConditionAt(null);
			} else if(tk.getText().equals(")")) {
				return cond;
			} else if(cond == null) {
				throw createInvalidConditionAt(tk);
			}
			return parseConditionList(cond, tk, aTokenizer, ")");
		}
		throw createInvalidConditionAt(t1);
	}
	
	private @Nullable DataTableColumnMeta getValidColumn(String aIdentifier) {
		if(tableMeta == null) {
			return null;
		}
		return tableMeta.getOptionalColumn(aIdentifier);
	}
	
	/**
	 * Without meta any identifier passes unchanged; with meta an unknown column yields null and a
	 * known one is replaced by the name stored in its column meta.
	 */
	private @Nullable String getValidColumnName(String aIdentifier) {
		if(tableMeta == null) {
			return aIdentifier;
		}
		DataTableColumnMeta col = tableMeta.getOptionalColumn(aIdentifier);
		return col != null ? col.getName() : null;
	}
	
	/**
	 * Accepts the symbols `&&` and `||`, or any token whose text is exactly a ConcatOperator
	 * constant name such as `AND`; a lone `&` gives null.
	 */
	private @Nullable ConcatOperator getAsCombinationOperator(@Nullable ConditionToken aToken) {
		if(aToken == null) {
			return null;
		}
		String text = aToken.getText();
		if(aToken.getType() == ConditionTokenType.SPECIAL) {
			switch(text) {
				case "&&":
					return ConcatOperator.AND;
				case "||":
					return ConcatOperator.OR;
				default:
					break;
			}
		}
		try {
			return ConcatOperator.valueOf(aToken.getText());
		} catch (IllegalArgumentException e) {
			LOGGER.log(System.Logger.Level.TRACE, "not a valid ConcatOperator name", e);
			return null;
		}
	}
	
	private @Nullable ConditionOperator getAsOperator(ConditionToken aToken) {
		String text = aToken.getText();
		// `=` and `==` both mean EQ; other tokens fall through to a lookup by exact constant name.
		if(aToken.getType() == ConditionTokenType.SPECIAL) {
			switch(text) {
				case "<":
					return ConditionOperator.LT;
				case "<=":
					return ConditionOperator.LE;
				case "=":
				case "==":
					return ConditionOperator.EQ;
				case "!=":
					return ConditionOperator.NE;
				case ">=":
					return ConditionOperator.GE;
				case ">":
					return ConditionOperator.GT;
				default:
					break;
			}
		}
		try {
			return ConditionOperator.valueOf(aToken.getText());
		} catch (IllegalArgumentException e) {
			LOGGER.log(System.Logger.Level.TRACE, "not a valid ConditionOperator name", e);
			return null;
		}
	}
	
	/**
	 * Upper-cases with the root locale so `.a` and `.A` look up the same code whatever the default
	 * locale is; null means the text is not a missing-value code.
	 */
	private static @Nullable MissingValue getAsMissingValue(String aText) {
		return MissingValue.forValue(aText.toUpperCase(Locale.ROOT), null);
	}
	
	/**
	 * Throws the exception itself; the return type lets callers write `throw
	 * createInvalidConditionAt(...)`. The message gives the token's start offset, or no position
	 * at end of input.
	 */
	private RuntimeException createInvalidConditionAt(@Nullable ConditionToken aToken) {
		if(aToken == null) {
			throw new IllegalArgumentException("Invalid condition.");
		} else {
			throw new IllegalArgumentException("Invalid condition. Error at or near " + aToken.getIndex());
		}
	}
	
	@Getter
	@AllArgsConstructor
	@Builder
	private static class ConditionToken {
		private final ConditionTokenType type;
		private final int index;
		private final String text;
		
		/**
		 * Strips the surrounding quotes, e.g. `'abc'` gives `abc`; there is no escape handling.
		 */
		String getStringValue() {
			return type == ConditionTokenType.STRING && text.length() > 1
				? text.substring(1, text.length() - 1)
				: text;
		}
	}
	
	private enum ConditionTokenType {
		STRING,
		NUMBER,
		IDENTIFIER,
		SPECIAL;
	}
	
	/**
	 * index is the read position and token the last token read, which nextToken replaces and
	 * currentToken returns without advancing.
	 */
	private static class ConditionTokenizer {
		private final String condStr;
		
		private int index;
		
		private @Nullable ConditionToken token;
		
		ConditionTokenizer(String aCondStr) {
			condStr = aCondStr;
			index = 0;
		}
		
		@Nullable ConditionToken currentToken() {
			return token;
		}
		
		@Nullable ConditionToken nextToken() {
			token = readNextToken();
			return token;
		}
		
		@Nullable ConditionToken readNextToken() {
			if(index >= condStr.length()) {
				return null;
			}
			while(isWhitespace()) {
				if(!next()) {
					return null;
				}
			}
			int start = index;
			char chr = getChar();
			if(isIdentifier(chr, true)) {
				while(next() && isIdentifier(false)) ;
				return getToken(ConditionTokenType.IDENTIFIER, start, index);
			}
			// Scans to the next quote of the same kind, so the other kind may appear inside, as in
			// "it's". An unclosed quote becomes a SPECIAL token covering the rest of the input,
			// which every parse step rejects.
			if(chr == '"' || chr == '\'') {
				boolean closed = false;
				while(next()) {
					if(getChar() == chr) {
						closed = true;
						break;
					}
				}
				// For an unclosed string this moves index one past the end, which getSubstring
				// clamps.
				next();
				return getToken(closed ? ConditionTokenType.STRING : ConditionTokenType.SPECIAL, start, index);
			}
			if(chr == '(' || chr == ')') {
				next();
				return getToken(ConditionTokenType.SPECIAL, start, index);
			}
			// Yields `=`, `==`, `!` or `!=`; past the end getChar gives 0, so a trailing `=` is
			// handled.
			if(chr == '=' || chr == '!') {
				next();
				if(getChar() == '=') {
					next();
				}
				return getToken(ConditionTokenType.SPECIAL, start, index);
			}
			if(chr == '>' || chr == '<') {
				next();
				if(getChar() == '=') {
					next();
				}
				return getToken(ConditionTokenType.SPECIAL, start, index);
			}
			if(chr == '&' || chr == '|') {
				next();
				if(getChar() == chr) {
					next();
				}
				return getToken(ConditionTokenType.SPECIAL, start, index);
			}
			// A minus directly followed by a digit starts a number, e.g. `-12`; otherwise `-`
			// alone is a SPECIAL token.
			if(chr == '-') {
				next();
				if(isNumber(true)) {
					while(next() && isNumber(false)) ;
					return getToken(ConditionTokenType.NUMBER, start, index);
				}
				return getToken(ConditionTokenType.SPECIAL, start, index);
			}
			// After the first digit, digits, `.`, `e` and `E` continue the number, so `1.5e3` is
			// one token, but a sign after the exponent is not included.
			if(isNumber(true)) {
				while(next() && isNumber(false)) ;
				return getToken(ConditionTokenType.NUMBER, start, index);
			}
			// A dot followed by a digit is a number such as `.5`. Otherwise the dot and any
			// following identifier characters form a SPECIAL token like `.A`, used for
			// missing-value codes.
			if(chr == '.') {
				if(isNumber(getCharAt(index + 1), true)) {
					while(next() && isNumber(false)) ;
					return getToken(ConditionTokenType.NUMBER, start, index);
				}
				while(next() && isIdentifier(false)) ;
				return getToken(ConditionTokenType.SPECIAL, start, index);
			}
			next();
			return getToken(ConditionTokenType.SPECIAL, start, index);
		}
		
		/**
		 * Reports whether index is still inside the string; index may end at or past its length.
		 */
		boolean next() {
			index++;
			return index < condStr.length();
		}
		
		String getSubstring(int aStart, int aEnd) {
			return condStr.substring(Math.max(aStart, 0), Math.min(aEnd, condStr.length()));
		}
		
		@Nullable ConditionToken getToken(ConditionTokenType aType, int aStart, int aEnd) {
			if(aStart >= aEnd) {
				return null;
			}
			String text = getSubstring(aStart, aEnd);
			return new ConditionToken(aType, aStart, text);
		}
		
		boolean isNumber(char aChar, boolean aFirst) {
			if(aChar >= '0' && aChar <= '9') {
				return true;
			}
			if(!aFirst) {
				if(aChar == 'E' || aChar == 'e') {
					return true;
				} else if(aChar == '.') {
					return true;
				}
			}
			return false;
		}
		
		boolean isNumber(boolean aFirst) {
			return isNumber(getChar(), aFirst);
		}
		
		boolean isWhitespace(char aChar) {
			// 0 marks end of input from getCharAt and is not whitespace; every other char up to
			// space, including tabs and line breaks, is.
			return aChar != 0 && aChar <= ' ';
		}
		
		boolean isWhitespace() {
			return isWhitespace(getChar());
		}
		
		/**
		 * Digits may follow but not start an identifier, so `col2` is one token while `2col`
		 * splits into `2` and `col`.
		 */
		boolean isIdentifier(char aChar, boolean aFirst) {
			return 	(aChar >= 'A' && aChar <= 'Z') ||
					(aChar >= 'a' && aChar <= 'z') ||
					(aChar == '_') ||
					(!aFirst && (aChar >= '0' && aChar <= '9'));
		}
		
		boolean isIdentifier(boolean aFirst) {
			return isIdentifier(getChar(), aFirst);
		}
		
		char getChar() {
			return getCharAt(index);
		}
		
		/**
		 * Returns 0 outside the string, so lookahead such as index + 1 needs no bounds check.
		 */
		char getCharAt(int aIndex) {
			if(aIndex >= 0 && aIndex < condStr.length()) {
				return condStr.charAt(aIndex);
			}
			return 0;
		}
	}

}
