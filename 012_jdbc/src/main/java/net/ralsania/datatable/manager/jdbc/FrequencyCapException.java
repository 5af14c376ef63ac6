package net.ralsania.datatable.manager.jdbc;

/**
 * The frequency table of the chosen columns has more distinct values than
 * the cap, so the frequency table is refused.
 */
public class FrequencyCapException extends JdbcRefusedException {

  private static final long serialVersionUID = 1L;

  /**
   * The cap is kept apart from the message, so a caller can read it without parsing text.
   */
  private final int cap;

  /**
   * @param aCap the cap that was exceeded
   * @param aColumns one column, or more for the joint distribution
   */
  public FrequencyCapException(int aCap, String... aColumns) {
    // With several columns, the count is of distinct value combinations.
    super("The frequency table of " + String.join(", ", aColumns) + " has more than " + aCap
        + " distinct values. Filter the table first, or choose columns with fewer distinct values.");
    cap = aCap;
  }

  public int getCap() {
    return cap;
  }

}
