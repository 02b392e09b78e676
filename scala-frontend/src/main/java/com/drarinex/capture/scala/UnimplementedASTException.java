package com.drarinex.capture.scala;

/** Exception for AST constructs that are not supported. */
public class UnimplementedASTException extends RuntimeException {

  /**
   * Constructor.
   *
   * @param message the error message
   */
  public UnimplementedASTException(String message) {
    // Unchecked, so it propagates out of translation without throws clauses.
    super(message);
  }

}
