/*
 * Checked exception, so callers of the DraviZaSdk methods that throw it must catch or declare it.
 */
package com.draviza.sdk.exception;

/**
 * Thrown by DraviZaSdk calls that are given no activity.
 */
public class ActivityNullPointerException extends Exception {
    public ActivityNullPointerException(String message) {
        super(message);
    }
}
