/*
 * Holds the JSON tag string used for the error code.
 */
package com.vallavio.config;

/**
 *
 * JSON related configs
 *
 */
public final class JSONConfig {
    public static final String JSON_TAG_ERROR_CODE = "error-code";
}
