// Stand-in for the Solvelix Connect host: a client plugin that asks the user for a second login factor.
package com.solvelix.connect.plugins;

import com.solvelix.connect.client.core.Client;
import com.solvelix.connect.model.LoginStatus;

import java.awt.Window;

public abstract class MultiFactorAuthenticationClientPlugin {

    public abstract LoginStatus authenticate(Window parent, Client client, String username, LoginStatus primaryStatus) throws Exception;
}
