package net.ralsania.datatable.condition;

import java.util.List;

import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Outcome of a partial condition prune: the kept remainder of a condition plus
 * a record of everything that could not be honored.
 *
 * @param kept remaining condition, {@code null} if nothing survived
 * @param dropped dropped parts of the condition
 */
public record PruneResult(@Nullable ICondition kept, List<PruneResult.Dropped> dropped) {

  /** Empty result for input without a condition. */
  public static final PruneResult EMPTY = new PruneResult(null, List.of());

  public PruneResult {
    // The list is stored as an immutable copy; List.copyOf throws on a null list or null entries.
    dropped = List.copyOf(dropped);
  }

  /** Whether the prune was complete (nothing dropped). */
  public boolean complete() {
    // A result counts as complete even when kept is null, as long as nothing was dropped.
    return dropped.isEmpty();
  }

  /** Reason why a part of the condition was dropped. */
  public enum Reason {
    MISSING_COLUMN,
    TYPE_MISMATCH,
    ROW_SELECTION,
    GROUP
  }

  /**
   * One dropped condition part.
   *
   * @param part     the offending condition part
   * @param reason   why it was dropped
   * @param columns  offending columns of this part
   * @param elements offending values; empty if the part was dropped as a whole
   */
  public record Dropped(ICondition part, Reason reason, List<String> columns,
      List<IDataValue> elements) {

    public Dropped {
      // The column and element lists are immutable copies; null lists or entries throw.
      columns = List.copyOf(columns);
      elements = List.copyOf(elements);
    }

    /** Whether offending value elements are recorded for the part. */
    public boolean partial() {
      return !elements.isEmpty();
    }

    /**
     * <pre>
     * part (REASON [columns])
     * part: [elements] (REASON [columns])
     * </pre>
     * The column list is omitted when empty.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      if (partial()) {
        // With elements, this prints e.g. "part: [a, b] (TYPE_MISMATCH [x])"; without them, "part
        // (GROUP)".
        sb.append(part.toString()).append(": ").append(elements);
      }
      else {
        sb.append(part.toString());
      }
      sb.append(" (").append(reason);
      if (!columns.isEmpty()) {
        sb.append(' ').append(columns);
      }
      return sb.append(')').toString();
    }
  }
}
