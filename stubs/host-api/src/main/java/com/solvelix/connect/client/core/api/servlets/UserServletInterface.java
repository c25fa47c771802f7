// Stand-in for the Solvelix Connect host: the host's user calls.
package com.solvelix.connect.client.core.api.servlets;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.Param;
import com.solvelix.connect.client.core.api.SolvelixOperation;
import com.solvelix.connect.model.LoginStatus;
import com.solvelix.connect.model.User;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/users")
@Produces(MediaType.APPLICATION_JSON)
public interface UserServletInterface extends BaseServletInterface {

    @POST
    @Path("/_login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @SolvelixOperation(name = "login", display = "Log in", auditable = false)
    LoginStatus login(@Param("username") @FormParam("username") String username, @Param("password") @FormParam("password") String password) throws ClientException;

    @POST
    @Path("/_logout")
    @SolvelixOperation(name = "logout", display = "Log out", auditable = false)
    void logout() throws ClientException;

    @GET
    @Path("/current")
    @SolvelixOperation(name = "getCurrentUser", display = "Get current user", auditable = false)
    User getCurrentUser() throws ClientException;

    @GET
    @SolvelixOperation(name = "getAllUsers", display = "Get all users", auditable = false)
    List<User> getAllUsers() throws ClientException;

    @GET
    @Path("/{userId}/preferences")
    @SolvelixOperation(name = "getUserPreferences", display = "Get user preferences", auditable = false)
    Properties getUserPreferences(@Param("userId") @PathParam("userId") Integer userId, @Param("names") @QueryParam("name") Set<String> names) throws ClientException;

    @POST
    @Path("/{userId}/loginNotification")
    @SolvelixOperation(name = "setUserNotificationAcknowledged", display = "Acknowledge the login notification")
    void setUserNotificationAcknowledged(@Param("userId") @PathParam("userId") Integer userId) throws ClientException;
}
