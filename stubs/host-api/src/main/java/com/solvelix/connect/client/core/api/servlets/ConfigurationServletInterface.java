// Stand-in for the Solvelix Connect host: the host's server configuration calls.
package com.solvelix.connect.client.core.api.servlets;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.SolvelixOperation;
import com.solvelix.connect.model.PublicServerSettings;

import java.util.Map;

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

    @GET
    @Path("/publicSettings")
    @Produces(MediaType.APPLICATION_JSON)
    @SolvelixOperation(name = "getPublicServerSettings", display = "Get public server settings", auditable = false)
    PublicServerSettings getPublicServerSettings() throws ClientException;

    @GET
    @Path("/about")
    @Produces(MediaType.APPLICATION_JSON)
    @SolvelixOperation(name = "getAbout", display = "Get about information", auditable = false)
    Map<String, Object> getAbout() throws ClientException;

    @GET
    @Path("/protocolsAndCipherSuites")
    @Produces(MediaType.APPLICATION_JSON)
    @SolvelixOperation(name = "getProtocolsAndCipherSuites", display = "Get HTTPS protocols and cipher suites", auditable = false)
    Map<String, String[]> getProtocolsAndCipherSuites() throws ClientException;
}
