package net.ralsania.datatable.merge;

import java.util.Locale;

import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Data standard a merge operation works on.</p>
 */
public enum MergeStandard {
  SDTM,
  SEND,
  /** We do not know to which standard the table belong */
  UNKNOWN,
  ;

  /**
   * Resolves the standard from the given value of the metadata entry "StandardName".
   * Returns {@link #UNKNOWN} if the name starts with neither {@code SDTM} nor {@code SEND} (ignoring case).
   */
  public static MergeStandard ofStandardName(@Nullable String aStandardName) {
    if (aStandardName == null) {
      return UNKNOWN;
    }
    // Surrounding blanks are ignored, and Locale.ROOT keeps case folding independent of the
    // default locale. For example, " SEND 3.1" resolves to SEND.
    String vLower = aStandardName.trim().toLowerCase(Locale.ROOT);
    // The two prefixes cannot both match, so the order of the checks does not matter.
    if (vLower.startsWith("send")) {
      return SEND;
    }
    if (vLower.startsWith("sdtm")) {
      return SDTM;
    }
    return UNKNOWN;
  }

  /**
   * Resolves the {@link MergeStandard} from the "StandardName" meta value of the given
   * {@code aLibrary}, or {@link #UNKNOWN} if the library is absent or has no such meta value.
   */
  public static MergeStandard ofLibrary(@Nullable IMetadataLibrary aLibrary) {
    if (aLibrary == null) {
      return UNKNOWN;
    }
    // A meta value of any type is read through its toString. An empty Optional becomes null, which
    // gives UNKNOWN.
    return ofStandardName(aLibrary.getMetaValue("StandardName")
        .map(Object::toString)
        .orElse(null));
  }

  /**
   * <p>
   * Decides whether SEND rules apply: always for SEND, never for SDTM, and for an
   * {@code UNKNOWN} standard only if the data carries {@code POOLID}.</p>
   */
  public boolean isSend(boolean aCarriesPoolid) {
    // SDTM is never SEND, even when POOLID is present.
    return this == SEND || (this == UNKNOWN && aCarriesPoolid);
  }
}
