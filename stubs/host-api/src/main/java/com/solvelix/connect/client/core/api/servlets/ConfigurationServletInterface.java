// Stand-in for the Solvelix Connect host: the host's server configuration calls.
package com.solvelix.connect.client.core.api.servlets;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.SolvelixOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/server")
public interface ConfigurationServletInterface extends BaseServletInterface {

    @GET
    @Path("/id")
    @Produces(MediaType.TEXT_PLAIN)
    @SolvelixOperation(name = "getServerId", display = "Get server ID", auditable = false)
    String getServerId() throws ClientException;
}
