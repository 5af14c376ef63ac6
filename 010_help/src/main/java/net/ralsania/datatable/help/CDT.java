package net.ralsania.datatable.help;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/// Small static helpers for strings, arrays and collections.
public final class CDT {
	private CDT() {
	}

	// region strings
	public static boolean isBlankOrNull(@Nullable String aText) {
		return aText == null || aText.isBlank();
	}

	/// @return the interned text, or `null` for `null`.
	public static @Nullable String intern(@Nullable String aText) {
		return aText == null ? null : aText.intern();
	}

	/// @return the text without leading and trailing white space, or `null` for `null`.
	public static @Nullable String tri(@Nullable String aText) {
		return aText == null ? null : aText.strip();
	}

	/// @return the text without trailing white space, or `null` for `null`.
	public static @Nullable String trimRight(@Nullable String aText) {
		return aText == null ? null : aText.stripTrailing();
	}

	/// @return the part after the last `aChar`, or the whole text when it holds none.
	public static String getAfterLast(String aText, char aChar) {
		return aText.substring(aText.lastIndexOf(aChar) + 1);
	}

	/// @return the part before the last `aChar`, or the whole text when it holds none.
	public static String getBeforeLast(String aText, char aChar) {
		int idx = aText.lastIndexOf(aChar);
		return idx < 0 ? aText : aText.substring(0, idx);
	}

	public static boolean equalsIgnoreCase(@Nullable String aText1, @Nullable String aText2) {
		return aText1 == null ? aText2 == null : aText1.equalsIgnoreCase(aText2);
	}

	/// @return the index of `aNeedle` in `aHaystack` ignoring case, or -1.
	public static int indexOfIgnoreCase(@Nullable String aHaystack, @Nullable String aNeedle) {
		if (aHaystack == null || aNeedle == null) {
			return -1;
		}
		return aHaystack.toLowerCase(Locale.ROOT).indexOf(aNeedle.toLowerCase(Locale.ROOT));
	}

	/// @return whether one of the texts equals `aNeedle` ignoring case.
	public static boolean containsIgnoreCase(@Nullable String aNeedle, @Nullable Collection<String> aTexts) {
		return aTexts != null && aTexts.stream().anyMatch(t -> equalsIgnoreCase(aNeedle, t));
	}

	public static boolean containsIgnoreCase(@Nullable String aNeedle, String @Nullable... aTexts) {
		if (aTexts != null) {
			for (String t : aTexts) {
				if (equalsIgnoreCase(aNeedle, t)) {
					return true;
				}
			}
		}
		return false;
	}
	// endregion

	// region arrays and collections
	public static boolean isEmptyOrNull(Object @Nullable [] aArray) {
		return aArray == null || aArray.length == 0;
	}

	public static boolean isEmptyOrNull(int @Nullable [] aArray) {
		return aArray == null || aArray.length == 0;
	}

	public static boolean isEmptyOrNull(long @Nullable [] aArray) {
		return aArray == null || aArray.length == 0;
	}

	public static boolean isEmptyOrNull(@Nullable Collection<?> aCollection) {
		return aCollection == null || aCollection.isEmpty();
	}

	/// @return whether `aValue` equals one of `aValues`.
	@SafeVarargs
	public static <T> boolean contains(@Nullable T aValue, T... aValues) {
		for (T v : aValues) {
			if (Objects.equals(aValue, v)) {
				return true;
			}
		}
		return false;
	}

	/// @return whether `aValue` equals one of `aValues`.
	public static boolean isIn(@Nullable Object aValue, Object... aValues) {
		return contains(aValue, aValues);
	}

	public static byte[] ofBytes(byte... aBytes) {
		return aBytes;
	}
	// endregion
}
