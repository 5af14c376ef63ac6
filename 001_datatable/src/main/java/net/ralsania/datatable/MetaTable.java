/*
 * Holds metadata as alternating String key and value entries in one flat array, built through a
 * Lombok builder that Jackson also uses for deserialization, accessing the field directly rather
 * than through getters. build() wraps the generated _build(), copying the array and rejecting an
 * odd length or a non-String key, so lookups can step through pairs two at a time. Lookups scan
 * from the start and return the first matching key.
 */
package net.ralsania.datatable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@Builder(toBuilder=true, buildMethodName = "_build")
@JsonDeserialize(builder = MetaTable.MetaTableBuilder.class)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MetaTable {

	// Alternating key/value pairs
	private Object @Nullable[] dataArray;

	/**
	 * Returns a shallow copy, so editing the result leaves the stored array unchanged.
	 */
	public Object @Nullable[] getMetaTable() {
		if (dataArray == null) return null;
		return Arrays.copyOf(dataArray, dataArray.length);
	}

	@JsonIgnore
	public @Nullable Object getMetaData(@NonNull String aKey) {
		if (dataArray == null) return null;
		// The bound length-1 skips a trailing key without a value. With ["a",1,"a",2], key "a"
		// returns 1 because the first pair wins.
		for (int i=0; i<dataArray.length-1; i+=2) {
			if (aKey.equals(dataArray[i])) return dataArray[i+1];
		}
		return null;
	}

	@JsonIgnore
	public @Nullable Object getMetaData(@NonNull String aKey, @Nullable Object aDefault) {
		if (dataArray == null) return aDefault;
		for (int i=0; i<dataArray.length-1; i+=2) {
			if (aKey.equals(dataArray[i])) return dataArray[i+1];
		}
		return aDefault;
	}
	
	@JsonIgnore
	public List<String> getMetaDataKeys() {
		if (dataArray == null) return Collections.emptyList();
		List<String> res = new ArrayList<>();
		for (int i=0; i<dataArray.length-1; i+=2) {
			// Duplicate keys stay listed once per pair, in stored order.
			if (dataArray[i] instanceof String key) res.add(key);
		}
		return List.copyOf(res);
	}

	@JsonPOJOBuilder(withPrefix="", buildMethodName = "_build")
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
	public static class MetaTableBuilder {

		// Builds on a defensive copy and validates the key/value layout
		public MetaTable build() {
			MetaTable res = _build();
			if (res.dataArray == null) return res;
			// The copy detaches the result from any array passed to the builder's dataArray
			// setter, so later edits to that array cannot break the checked layout.
			res = new MetaTable(Arrays.copyOf(res.dataArray, res.dataArray.length));
			if (res.dataArray.length % 2 != 0) throw new IllegalStateException("Internal data table has invalid length of %d.".formatted(res.dataArray.length));
			for (int i=0; i<res.dataArray.length-1; i+=2) {
				if (!(res.dataArray[i] instanceof String)) throw new IllegalStateException("Internal data table contains non String key at index %d.".formatted(i));
			}
			return res;
		}

		@JsonIgnore
		public MetaTableBuilder addMetaData(@NonNull String aKey, @Nullable Object aValue) {
			// A null value adds no pair, so a later lookup falls back to the default. Each call
			// grows the array by two and appends after earlier pairs, so a repeated key is
			// shadowed by its first value.
			if (aValue == null) return this;
			if (dataArray == null) {
				dataArray = new Object[2];
			} else {
				dataArray = Arrays.copyOf(dataArray, dataArray.length + 2);
			}
			dataArray[dataArray.length - 2] = aKey;
			dataArray[dataArray.length - 1] = aValue;
			return this;
		}

	}

}
