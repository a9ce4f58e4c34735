/*
 * Single-method callback: implementors are notified through periRegUpdate, which takes no
 * arguments and returns nothing.
 */
package com.cyralix.debug.ui;

public interface IPeriRegListener {
    void periRegUpdate();
}
