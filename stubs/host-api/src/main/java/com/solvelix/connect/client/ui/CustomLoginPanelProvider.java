// Stand-in for the Solvelix Connect host: a plugin's replacement for the Administrator's login window.
package com.solvelix.connect.client.ui;

import java.util.function.Supplier;

public interface CustomLoginPanelProvider {

    Supplier<AbstractLoginPanel> getFactory();
}
