/*
 * No-argument delegate that wraps a new ResetCommandAction for workbench contributions.
 */
package com.cyralix.debug.reset;

public class ResetCommandActionDelegate extends DebugCommandActionDelegate {

    public ResetCommandActionDelegate() {
        super(new ResetCommandAction());
    }
}
