package com.solvelix.connect.client.launcher;

final class HeapSizeOption {

    String key;
    String label;
    private SolvelixClientLauncher launcher;

    public HeapSizeOption(SolvelixClientLauncher launcher, String key, String label) {
        this.launcher = launcher;
        this.key = key;
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }
}
