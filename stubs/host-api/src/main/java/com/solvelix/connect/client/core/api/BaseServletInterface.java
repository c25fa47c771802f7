// Stand-in for the Solvelix Connect host: the marker of every servlet interface.
package com.solvelix.connect.client.core.api;

public interface BaseServletInterface {
}
