package com.drarinex.capture.scala;

/**
 * Encapsulates information about encountered errors from the scalac extension
 */
public class ErrorState {

    /**
     * True if any errors were reported
     */
    public boolean hasErrors = false;
}
