// Stand-in for the Solvelix Connect host: a server plugin that the host asks first at every login.
package com.solvelix.connect.plugins;

import com.solvelix.connect.client.core.ControllerException;
import com.solvelix.connect.model.LoginStatus;

public interface AuthorizationPlugin extends ServicePlugin {

    /** Null leaves the decision to the host; any other answer decides the login. */
    LoginStatus authorizeUser(String username, String password) throws ControllerException;
}
