/*
 * Pairs a data format with the local manager that owns it and passes name, label and metadata
 * lookups straight to the format. Equality uses only manager and format. The mapping queries
 * branch on the concrete format type, so other format types report no mapping.
 */
package net.ralsania.datatable.manager.local;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.dictionary.format.DictionaryFormat;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.manager.IFormatRef;

import org.jspecify.annotations.Nullable;

@Builder
@RequiredArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class LocalFormatRef implements IFormatRef {


    /**
     * Lombok adds a null check for this field to the generated constructor, so a builder call
     * without a manager throws NullPointerException.
     */
    @NonNull @Getter @EqualsAndHashCode.Include
    private final LocalDataTableManager manager;



    @NonNull @Getter @EqualsAndHashCode.Include
    private final IDataFormat format;
    

    public String getName() {
        return format.getName();
    }

    public @Nullable String getLabel() {
        return format.getLabel();
    }

    public @Nullable String getMetaData(String aKey) {
        return format.getMetaData(aKey);
    }

    public List<String> getMetaDataKeys() {
        return format.getMetaDataKeys();
    }


    /**
     * A ValueFormat reports its own flag, a DictionaryFormat counts as a real mapping when it
     * decodes, and any other format gives false.
     */
    public boolean isRealMapping() {
        if (format instanceof ValueFormat) {
            return ((ValueFormat) format).isRealMapping();
        } else if (format instanceof DictionaryFormat) {
            return ((DictionaryFormat) format).isDecoding();
        }
        return false;
    }


    public boolean isCategorical() {
        return format.isCategorical();
    }

    /**
     * Only a ValueFormat's value map is counted; a DictionaryFormat gives 0 here.
     */
    public int getMappingsCount() {
        if (format instanceof ValueFormat) {
            return ((ValueFormat)format).getValueMap().size();
        } 
        return 0;
    }

    @Override
    public String toString() {
       return "LocalFormatRef(format="
            + getFormat()
            + ")";
    }


}
