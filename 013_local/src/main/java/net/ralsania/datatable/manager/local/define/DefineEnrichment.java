package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.ralsania.cdisc.define.CodeList;
import net.ralsania.cdisc.define.ItemDef;
import net.ralsania.cdisc.define.ItemGroupDef;
import net.ralsania.cdisc.define.Standards;
import net.ralsania.cdisc.define.ValueListDef;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.DefineOptions;

import org.jspecify.annotations.Nullable;

/** Extension point that enriches the define.xml model; {@link #NONE} adds nothing. */
public interface DefineEnrichment {

  /** Enrichment that adds nothing. */
  DefineEnrichment NONE = aModel -> Result.NONE;

  Result enrich(Model aModel) throws IOException;

  /** The define.xml model an enrichment works on. */
  record Model(
      DefineOptions options,
      List<ItemGroupDef> itemGroups,
      Map<String, ItemDef> itemDefs,
      Map<String, CodeList> codeLists,
      List<ValueListDef> valueLists,
      Set<String> oids,
      Set<String> codeListNames,
      ObservedValues observed,
      DatasetHeads heads,
      TrialSummarySource trialSummary) {}

  /** Outcome of one enrichment: its standards, messages and todos. */
  record Result(@Nullable Standards standards, List<String> messages, List<DefineTodo> todos) {

    public static final Result NONE = new Result(null, List.of(), List.of());

    public Result {
      // List.copyOf copies and freezes both lists, and rejects null lists or null elements.
      messages = List.copyOf(messages);
      todos = List.copyOf(todos);
    }

    public Result(@Nullable Standards standards, List<String> messages) {
      this(standards, messages, List.of());
    }
  }

  /** Observed values of the named variables of one dataset. */
  @FunctionalInterface
  interface ObservedValues {
    Map<String, Observed> scan(String aDataset, Collection<String> aVariables) throws IOException;
  }

  /** The distinct values observed for one variable; null values are rejected. */
  record Observed(Set<String> values, boolean overCap) {
    public Observed {
      Objects.requireNonNull(values, "values");
      // The copy keeps first-seen order. The null check follows the copy because LinkedHashSet
      // accepts null.
      LinkedHashSet<String> copy = new LinkedHashSet<>(values);
      copy.forEach(v -> Objects.requireNonNull(v, "values must not contain null"));
      // The exposed set is an unmodifiable view of the private copy, so later changes to the
      // caller's set do not show.
      values = Collections.unmodifiableSet(copy);
    }
  }

  /** The first data row of one dataset, or null. */
  @FunctionalInterface
  interface DatasetHeads {
    @Nullable IDataTable head(String aDataset) throws IOException;
  }

  /** The library's trial-summary table, or null when there is none. */
  @FunctionalInterface
  interface TrialSummarySource {
    /** Reads no trial-summary table. */
    TrialSummarySource NONE = () -> null;

    @Nullable IDataTable read() throws IOException;
  }
}
