package net.ralsania.datatable.provider.define.formats;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.CodeListItem;
import net.ralsania.cdisc.define.Decode;
import net.ralsania.cdisc.define.DefineCache;
import net.ralsania.cdisc.define.DefineSupport;
import net.ralsania.cdisc.define.EnumeratedItem;
import net.ralsania.cdisc.define.TranslatedText;
import net.ralsania.datatable.formats.CodelistFormatNames;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.IFormatCatalogSupplier;
import net.ralsania.datatable.formats.MetadataOnlyFormat;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.formats.AbstractFormatCatalogProvider;
import net.ralsania.datatable.impl.formats.CustomFormatCatalog;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.define.metadata.DefineCodelistMetadata;

import org.jspecify.annotations.Nullable;

/**
 * Builds a format catalog from the codelists of a Define-XML document, one format per usable
 * codelist, plus derived aliases.
 */
public class DefineFormatCatalogProvider extends AbstractFormatCatalogProvider {

    /**
     * Empty Format Catalog Provider.
     */
    public DefineFormatCatalogProvider() {
        super();
    }

    /**
     * Create Format Catalog Provider with specified format catalog supplier.
     *
     * @param aSupplier Format Catalog Supplier
     */
    public DefineFormatCatalogProvider(IFormatCatalogSupplier aSupplier) {
        super(aSupplier);
    }

    @Override
    public IFormatCatalog provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // The document is obtained through the shared DefineCache rather than parsed here
        // directly.
        DefineSupport define = DefineCache.sharedInstance().getOrLoad(aUri);
        return getFormatCatalog(define);
    }

    /**
     * Generate Format Catalog from CDISC ODM DefineSupport Codelists.
     *
     * @param aDefine CDISC ODM DefineSupport
     * @return Format Catalog
     */
    public CustomFormatCatalog getFormatCatalog(DefineSupport aDefine) {
        CustomFormatCatalog cat = new CustomFormatCatalog();
        // Metadata pool (Standards / CommentDefs resolved once) shared across every codelist built.
        DefineCodelistMetadata metadata = DefineCodelistMetadata.of(aDefine);

        // First pass adds formats under their canonical name (see CodelistFormatNames).
        // The source CodeList and name of each added format are tracked in parallel lists.
        List<CodeList> addedFrom = new ArrayList<>();
        List<String> addedNames = new ArrayList<>();
        List<IDataFormat> added = new ArrayList<>();
        // Codelist order matters: when two codelists map to the same catalog name, the later one
        // holds the name.
        aDefine.getCodeLists().forEach(codeList -> {
            String clName = codeList.getName();
            // Unnamed codelists get neither a format nor aliases.
            if (clName == null) {
                return;
            }
            IDataFormat format = map2Format(codeList, clName, metadata);
            if (format != null) {
                cat.addFormat(format);
                // The three lists are appended together, so index i refers to the same codelist in
                // each; appending to only one would pair aliases with the wrong format.
                addedFrom.add(codeList);
                addedNames.add(clName);
                added.add(format);
            }
        });

        // Second pass: register derived aliases only for formats that are still held by the
        // catalog. A format replaced by a later codelist with the same name gets no aliases.
        Set<IDataFormat> live = Collections.newSetFromMap(new IdentityHashMap<>());
        // Identity membership, so a replaced format that happens to equal its successor still
        // counts as gone.
        live.addAll(cat.getFormats());
        for (int i = 0; i < added.size(); i++) {
            IDataFormat fmt = added.get(i);
            if (live.contains(fmt)) {
                CodeList cl = addedFrom.get(i);
                // Aliases come from the codelist name, its SAS format name and whether it is
                // text-typed.
                for (String alias : CodelistFormatNames.codelistAliases(
                        addedNames.get(i), cl.getSasFormatName(), isText(cl))) {
                    cat.addAlias(alias, fmt);
                }
            }
        }

        return cat;
    }

    private static boolean isText(CodeList aCodelist) {
        // Only the exact, case-sensitive value "text" counts; null or any other data type is
        // non-text.
        return "text".equals(aCodelist.getDataType());
    }

    /** Canonical catalog name for a codelist — see {@link CodelistFormatNames}. */
    private static String formatName(CodeList aCodelist, String aName) {
        return CodelistFormatNames.codelistFormatName(aName, isText(aCodelist));
    }

    /* Transform a DefineSupport CodeList into a DataTable Format. */
    private @Nullable IDataFormat map2Format(CodeList aCodelist, String aName, DefineCodelistMetadata aMetadata) {
        /*
         * <CodeList OID="CL.SEX" Name="Sex" SASFormatName="$sex" DataType="text">
         *     <CodeListItem CodedValue="F">
         *         <Decode>
         *             <TranslatedText xml:lang="en">Female</TranslatedText>
         *         </Decode>
         *     </CodeListItem>
         *     <CodeListItem CodedValue="M">
         *         <Decode>
         *             <TranslatedText xml:lang="en">Male</TranslatedText>
         *         </Decode>
         *     </CodeListItem>
         * </CodeList>
         *
         * Values: {"F"->"Female","M"->"Male"}
         */
        List<CodeListItem> items = aCodelist.getCodeListItems();
        // CodeListItems take precedence; a codelist with both items and enumerated items yields
        // only the decoded format.
        if (!CDT.isEmptyOrNull(items)) {
            // If no item survives mapping, this returns null and does not fall back to enumerated
            // items or an external reference.
            return map2CodeListFormat(aCodelist, formatName(aCodelist, aName), items, aMetadata);
        }

        /*
         <CodeList OID="CL.ECONTRT" Name="Subject Has Agreed to the Study" SASFormatName="$NY" DataType="text">
         <EnumeratedItem CodedValue="Y"/>
         <EnumeratedItem CodedValue="N"/>
         </CodeList>
         Values: {"Y"->"Y","N"->"N"}
         */
        List<EnumeratedItem> enumItems = aCodelist.getEnumeratedItems();
        if (!CDT.isEmptyOrNull(enumItems)) {
            // Likewise returns null without falling back to the external reference when no
            // enumerated item has a coded value.
            return map2EnumFormat(aCodelist, formatName(aCodelist, aName), enumItems, aMetadata);
        }

        /*
            Reference to an external Codelist (e.g., MedDRA)
         <ODM>
            ...
            <Study OID="STUDY">
                ...
                <MetaDataVersion OID="STUDY.CONFIG">
                    <Name>Study XYZ Metadata</Name>
                    <Description>Metadata Version for Study XYZ</Description>

                    ...
                    <CodeList OID="CL.AEDECOD" Name="AEDECOD Codelist" DataType="text">
                        <ExternalCodeList Dictionary="MEDDRA" Version="25.0"/>
                    </CodeList>
                </MetaDataVersion>
            </Study>
        </ODM>
        */
        if (aCodelist.getExternalCodeList() != null) {
            String label = CDT.tri(DefineSupport.getDescriptionString(aCodelist));
            // An external dictionary has no values here, so only its name, label and metadata are
            // kept.
            return new MetadataOnlyFormat(formatName(aCodelist, aName), label,
                    aMetadata.of(aCodelist));
        }

        // A codelist with no items, no enumerated items and no external reference yields no
        // format, and the caller skips it.
        return null;
    }

    /*
     * Maps each coded value to the first translated text of its Decode;
     * items without a coded value or decode text are skipped.
     */
    private @Nullable ValueFormat map2CodeListFormat(CodeList aCodelist, String aName, List<CodeListItem> aItems,
                                            DefineCodelistMetadata aMetadata) {
        // Insertion order follows the document; a repeated code overwrites the earlier decode but
        // keeps the first position.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        aItems.forEach(i -> {
            String code = i.getCodedValue();
            if (code == null) {
                return;
            }

            Decode dc = i.getDecode();
            if (dc == null) {
                return;
            }

            List<TranslatedText> translatedTexts = dc.getTranslatedTexts();
            if (translatedTexts == null || translatedTexts.isEmpty()) {
                return;
            }

            // Only the first translated text is used, whatever its language.
            String decode = translatedTexts.get(0).getValue();
            if (decode != null) {
                // Codes are trimmed, so " F" and "F" collapse into one key with the later decode.
                values.put(CDT.tri(code), CDT.tri(decode));
            }
        });

        // A format is never created with an empty value map.
        if (!values.isEmpty()) {
            String label = CDT.tri(DefineSupport.getDescriptionString(aCodelist));

            return new ValueFormat(aName, label, values, aMetadata.of(aCodelist));
        }

        return null;
    }

    private @Nullable ValueFormat map2EnumFormat(CodeList aCodelist, String aName, List<EnumeratedItem> aItems,
                                            DefineCodelistMetadata aMetadata) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        aItems.forEach(i -> {
            String code = i.getCodedValue();
            if (code != null) {
                // Each enumerated code is trimmed and decodes to itself, e.g. "Y" maps to "Y".
                code = CDT.tri(code);
                values.put(code, code);
            }
        });

        if (!values.isEmpty()) {
            String label = CDT.tri(DefineSupport.getDescriptionString(aCodelist));

            return new ValueFormat(aName, label, values, aMetadata.of(aCodelist));
        }
        return null;
    }

}
