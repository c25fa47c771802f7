package com.solvelix.connect.client.launcher;

public final class IconInfo {

    String name;
    String path;
    boolean required;
    boolean enabled;

    public IconInfo(String name, String path, boolean required, boolean enabled) {
        this.name = name;
        this.path = path;
        this.required = required;
        this.enabled = enabled;
    }
}
