package net.ralsania.datatable.dictionary;

/**
 * One entry of the download selection.
 *
 * @param id                key of the dictionary type
 * @param label             readable label
 * @param tier              access tier
 * @param sourceDescription what the entry delivers
 * @param sizeHint          size of the downloaded file
 */
public record DictionaryType(
    String id,
    String label,
    Tier tier,
    String sourceDescription,
    String sizeHint) {
}
