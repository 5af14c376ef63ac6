/*
 * Chains several format catalogs and answers each lookup from the first catalog in list order that
 * resolves the name, so earlier catalogs shadow later ones. Catalogs are added, inserted or
 * removed through the mutators. Every mutation clears a cached concatenation of all catalogs'
 * format lists, which getFormats rebuilds on the next call. Only the cache reference is volatile;
 * the catalog list itself is a plain ArrayList.
 */
package net.ralsania.datatable.impl.formats;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

public class StackedFormatCatalog implements IFormatCatalog {

    /**
     * List order is lookup priority: index 0 is consulted first.
     */
    private final List<IFormatCatalog> catalogs = new ArrayList<>();
    /**
     * Null means stale; getFormats rebuilds it, and every mutator resets it to null.
     */
    private volatile @Nullable List<IDataFormat> namedFormats;

    @Getter
    private final @Nullable String name;
    @Getter
    private final @Nullable URI uri;

    public StackedFormatCatalog() {
        this(null, null);
    }

    public StackedFormatCatalog(@Nullable String aName, @Nullable URI aUri) {
        name = aName;
        uri = aUri;
    }

    public void addCatalog(IFormatCatalog aCatalog) {
        if (aCatalog != null) {
            catalogs.add(aCatalog);
        }
        namedFormats = null;
    }

    public void addCatalog(int aIndex, IFormatCatalog aCatalog) {
        if (aCatalog != null) {
            // Inserting at a low index gives the catalog priority over those after it; an
            // out-of-range index throws from ArrayList.add.
            catalogs.add(aIndex, aCatalog);
        }
        namedFormats = null;
    }

    public int getCatalogCount() {
        return catalogs.size();
    }

    public IFormatCatalog getCatalog(int aIndex) {
        return catalogs.get(aIndex);
    }

    public boolean removeCatalog(IFormatCatalog aCatalog) {
        boolean removed;
        // Removal matches by equals and drops only the first occurrence.
        removed = catalogs.remove(aCatalog);
        namedFormats = null;
        return removed;
    }

    public IFormatCatalog removeCatalog(int aIndex) {
        IFormatCatalog removed;
        removed = catalogs.remove(aIndex);
        namedFormats = null;
        return removed;
    }

    @Override
    public @Nullable IDataFormat getFormatFor(@Nullable String aName, DataValueType aType) {
        // The first non-null answer wins, so any catalog placed after a RootFormatCatalog is never
        // reached, because that catalog always returns a format.
        for (IFormatCatalog c : catalogs) {
            if (c == null) {
                continue;
            }
            final IDataFormat res = c.getFormatFor(aName, aType);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    @Override
    public boolean containsFormat(@Nullable String aName, DataValueType aType) {
        for (IFormatCatalog c : catalogs) {
            if (c == null) {
                continue;
            }
            if (c.containsFormat(aName, aType)) {
                return true;
            }
            // A catalog that does not contain the name but still returns a fallback format ends
            // the search with false, matching getFormatFor, which would stop at that fallback too.
            if (c.getFormatFor(aName, aType) != null) {
                return false;
            }
        }
        return false;
    }

    @Override
    public List<IDataFormat> getFormats() {
        // The volatile field is read once into a local, so a concurrent reset cannot make this
        // call return null; two threads may both rebuild, and the last write wins.
        List<IDataFormat> res = namedFormats;
        if (res == null) {
            final List<IDataFormat> built = new ArrayList<>();
            for (IFormatCatalog fc : catalogs) {
                if (fc != null) {
                    built.addAll(fc.getFormats());
                }
            }
            // The caller gets a read-only view of a fresh list, so the cache cannot be altered
            // from outside; duplicates across catalogs are kept.
            res = Collections.unmodifiableList(built);
            namedFormats = res;
        }
        return res;
    }

}
