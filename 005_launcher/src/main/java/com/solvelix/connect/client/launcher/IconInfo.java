/*
 * Holds an icon's file name and description with scaled and custom flags, all assigned by the one
 * constructor.
 */
package com.solvelix.connect.client.launcher;

public final class IconInfo {

    String fileName;
    String description;
    boolean scaled;
    boolean custom;

    public IconInfo(String fileName, String description, boolean scaled, boolean custom) {
        this.fileName = fileName;
        this.description = description;
        this.scaled = scaled;
        this.custom = custom;
    }
}
