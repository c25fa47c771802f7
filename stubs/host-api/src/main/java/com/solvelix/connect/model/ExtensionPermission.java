// Stand-in for the Solvelix Connect host: a permission that a plugin adds.
package com.solvelix.connect.model;

public class ExtensionPermission {
}
