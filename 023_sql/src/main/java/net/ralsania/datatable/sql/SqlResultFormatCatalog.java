package net.ralsania.datatable.sql;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.impl.formats.RootFormatCatalog;
import net.ralsania.datatable.impl.formats.StackedFormatCatalog;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/// The format catalog of an SQL result (see [SqlResultMaterializer]). A format bound to one
/// contributing library is decoded only with that library's catalog (or the built-in formats);
/// any other name goes through the contributing catalogs in declaration order.
public final class SqlResultFormatCatalog extends StackedFormatCatalog {

    private final Map<String, IFormatCatalog> boundCatalogs;

    public SqlResultFormatCatalog(Map<String, IFormatCatalog> aBoundCatalogs, List<IFormatCatalog> aCatalogs) {
        super("SQL Result", null);
        boundCatalogs = Map.copyOf(aBoundCatalogs);
        aCatalogs.forEach(this::addCatalog);
    }

    /// The binding key of a format name: trimmed, upper-cased and without a trailing period.
    public static String key(String aFormatName) {
        String key = aFormatName.strip().toUpperCase(Locale.ROOT);
        return key.endsWith(".") ? key.substring(0, key.length() - 1) : key;
    }

    private @Nullable IFormatCatalog bound(@Nullable String aName) {
        return aName == null || aName.isBlank() ? null : boundCatalogs.get(key(aName));
    }

    @Override
    public @Nullable IDataFormat getFormatFor(@Nullable String aName, DataValueType aType) {
        IFormatCatalog catalog = bound(aName);
        if (catalog == null)
            return super.getFormatFor(aName, aType);
        IDataFormat format = catalog.getFormatFor(aName, aType);
        return format != null ? format : RootFormatCatalog.getInstance().getFormatFor(aName, aType);
    }

    @Override
    public boolean containsFormat(@Nullable String aName, DataValueType aType) {
        IFormatCatalog catalog = bound(aName);
        if (catalog == null)
            return super.containsFormat(aName, aType);
        return catalog.containsFormat(aName, aType) || RootFormatCatalog.getInstance().containsFormat(aName, aType);
    }
}
