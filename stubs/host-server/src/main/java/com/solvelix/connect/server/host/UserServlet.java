// Stand-in for the Solvelix Connect server: login, logout and users. A login asks every started
// AuthorizationPlugin first (a non-null answer decides); otherwise the local password is checked.
package com.solvelix.connect.server.host;

import com.solvelix.connect.client.core.api.servlets.UserServletInterface;
import com.solvelix.connect.model.LoginStatus;
import com.solvelix.connect.model.User;
import com.solvelix.connect.plugins.AuthorizationPlugin;
import com.solvelix.connect.plugins.ServicePlugin;
import com.solvelix.connect.server.controllers.ControllerFactory;
import com.solvelix.connect.server.controllers.UserController;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class UserServlet implements UserServletInterface {

    private final HttpServletRequest request;
    private final UserController userController = ControllerFactory.getFactory().createUserController();

    public UserServlet(@Context HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public LoginStatus login(String username, String password) {
        for (ServicePlugin plugin : HostServer.getInstance().getPlugins()) {
            if (plugin instanceof AuthorizationPlugin) {
                LoginStatus status;
                try {
                    status = ((AuthorizationPlugin) plugin).authorizeUser(username, password);
                } catch (Exception e) {
                    status = new LoginStatus(LoginStatus.Status.FAIL, e.getMessage());
                }
                if (status != null) {
                    return status.getStatus() == LoginStatus.Status.SUCCESS
                            ? startSession(status, Objects.toString(status.getUpdatedUsername(), username)) : status;
                }
            }
        }
        if (userController.checkUserPassword(username, password)) {
            return startSession(new LoginStatus(LoginStatus.Status.SUCCESS, ""), username);
        }
        return new LoginStatus(LoginStatus.Status.FAIL, "Incorrect username or password.");
    }

    private LoginStatus startSession(LoginStatus status, String username) {
        User user = userController.getUser(null, username);
        if (user == null) {
            return new LoginStatus(LoginStatus.Status.FAIL, "User " + username + " does not exist.");
        }
        request.getSession(true).setAttribute(SessionFilter.USER_ID, user.getId());
        return status;
    }

    @Override
    public void logout() {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    @Override
    public User getCurrentUser() {
        User user = userController.getUser((Integer) request.getSession().getAttribute(SessionFilter.USER_ID), null);
        if (user == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        return user;
    }

    @Override
    public List<User> getAllUsers() {
        return userController.getAllUsers();
    }

    /** This server keeps no user preferences, so none is set. */
    @Override
    public Properties getUserPreferences(Integer userId, Set<String> names) {
        return new Properties();
    }

    /** This server shows no login notification (see getPublicServerSettings), so there is nothing to keep. */
    @Override
    public void setUserNotificationAcknowledged(Integer userId) {
    }
}
