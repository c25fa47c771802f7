// Stand-in for the Solvelix Connect host: the host's plugin property calls.
package com.solvelix.connect.client.core.api.servlets;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.Param;
import com.solvelix.connect.client.core.api.SolvelixOperation;

import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/extensions")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface ExtensionServletInterface extends BaseServletInterface {

    @GET
    @Path("/{extensionName}/properties")
    @SolvelixOperation(name = "getPluginProperties", display = "Get plugin properties", auditable = false)
    Properties getPluginProperties(@Param("extensionName") @PathParam("extensionName") String extensionName) throws ClientException;

    @PUT
    @Path("/{extensionName}/properties")
    @SolvelixOperation(name = "setPluginProperties", display = "Set plugin properties")
    void setPluginProperties(@Param("extensionName") @PathParam("extensionName") String extensionName, @Param("properties") Properties properties) throws ClientException;
}
