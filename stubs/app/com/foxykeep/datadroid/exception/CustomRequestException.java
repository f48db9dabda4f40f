// Stand-in for DataDroid's CustomRequestException (the library is not served): written from the
// app's call sites.
package com.foxykeep.datadroid.exception;

/**
 * Base of the app's own request failures. RequestService.onCustomRequestException turns one into
 * the Bundle that the listener gets in onRequestCustomError.
 */
public abstract class CustomRequestException extends Exception {
}
