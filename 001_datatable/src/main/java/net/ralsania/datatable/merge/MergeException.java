/*
 * Unchecked base for merge failures; the malformed-key and column-clash exceptions extend it, so
 * one catch handles both.
 */
package net.ralsania.datatable.merge;

/**
 * Unchecked failure raised while merging.
 */
public class MergeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MergeException(String aMessage) {
    super(aMessage);
  }

  /**
   * Keeps the cause so a wrapped failure stays in the stack trace.
   */
  public MergeException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
