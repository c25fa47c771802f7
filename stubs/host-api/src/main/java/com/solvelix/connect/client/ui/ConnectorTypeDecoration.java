// Stand-in for the Solvelix Connect host: the decoration a plugin (such as TLS) puts on a connector type; a connector panel gets null when there is none.
package com.solvelix.connect.client.ui;

public class ConnectorTypeDecoration {
}
