package net.ralsania.datatable.provider.parquet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * The Parquet footer entry {@code ralsania:meta}: the table label and, per column name, the label, display format,
 * native type and length, as JSON. Also turns the R-serialized {@code r} entry into footer text.
 */
public final class ParquetMetadataCodec {

	private static final System.Logger LOGGER = System.getLogger(ParquetMetadataCodec.class.getName());

	/** The footer key of the entry. */
	public static final String KEY = "ralsania:meta"; //$NON-NLS-1$

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** The decoded entry; {@code columns} holds only the columns that carry something. */
	public record TableEntry(@Nullable String label, List<ColumnEntry> columns) {
	}

	public record ColumnEntry(String name, @Nullable String label, @Nullable String format,
			@Nullable String nativeType, @Nullable Integer length) {
	}

	private ParquetMetadataCodec() {
	}

	/** @return the entry for the columns (in their order), or null when neither table nor columns carry anything */
	public static @Nullable String encodeAll(IDataTable aTable, int[] aColumns) throws IOException {
		DataTableMeta meta = aTable.getMetaData();
		List<ColumnEntry> cols = new ArrayList<>();
		for (int idx : aColumns) {
			DataTableColumnMeta c = meta.getColumn(idx);
			var e = new ColumnEntry(c.getName(), text(c.getLabel()), text(c.getDisplayFormat()),
					text(c.getNativeType()), c.getLength() > 0 ? c.getLength() : null);
			if (e.label() != null || e.format() != null || e.nativeType() != null || e.length() != null) {
				cols.add(e);
			}
		}
		String label = text(meta.getLabel());
		return label == null && cols.isEmpty() ? null : MAPPER.writeValueAsString(new TableEntry(label, cols));
	}

	/** @return the entry read back; null for none or one that is not readable (logged) */
	public static @Nullable TableEntry decode(@Nullable String aValue) {
		if (aValue == null || aValue.isBlank()) {
			return null;
		}
		try {
			return MAPPER.readValue(aValue, TableEntry.class);
		} catch (JsonProcessingException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "Parquet footer entry " + KEY + " is not readable; ignored", ex); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Footer values are text: the bytes (R's ASCII serialization) are taken one char per byte, so the text is the
	 * serialization unchanged, as R's arrow package keeps it.
	 */
	public static String bytesToKvString(byte[] aBytes) {
		return new String(aBytes, StandardCharsets.ISO_8859_1);
	}

	private static @Nullable String text(@Nullable String aText) {
		return aText == null || aText.isEmpty() ? null : aText;
	}
}
