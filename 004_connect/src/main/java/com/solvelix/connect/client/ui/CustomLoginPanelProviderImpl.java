package com.solvelix.connect.client.ui;

import com.solvelix.connect.plugins.oidc.client.panel.CustomLoginPanel;

import java.util.function.Supplier;

/**
 * This class provides a custom login panel for use by the Solvelix Connect client. It implements
 * the {@link com.solvelix.connect.client.ui.CustomLoginPanelProvider} interface.
 */
public class CustomLoginPanelProviderImpl implements CustomLoginPanelProvider {

    /**
     * Returns a factory that creates CustomLoginPanel instances for use by the Solvelix Connect client.
     *
     * @return a supplier of CustomLoginPanel instances
     */
    @Override
	public Supplier<AbstractLoginPanel> getFactory() {
        return CustomLoginPanel::new;
    }
}
