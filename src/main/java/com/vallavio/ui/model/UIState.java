/*
 * Lists the screen states that fragments switch between.
 */
package com.vallavio.ui.model;

public enum UIState {
    SHOW_CONTENT,
    ERROR,
    LOADING,
    NOT_LINKED_TO_DROPBOX,
}
