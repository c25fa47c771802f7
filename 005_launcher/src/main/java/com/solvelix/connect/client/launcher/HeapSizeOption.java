/*
 * Pairs a heap size value with a display label; toString returns only the label, so string
 * conversion never shows the value.
 */
package com.solvelix.connect.client.launcher;

final class HeapSizeOption {

    String value;
    String label;
    private SolvelixClientLauncher launcher;

    public HeapSizeOption(SolvelixClientLauncher launcher, String value, String label) {
        this.launcher = launcher;
        this.value = value;
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }
}
