package com.solvelix.connect.plugins.oidc.shared.interfaces;

import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.Param;
import com.solvelix.connect.client.core.api.SolvelixOperation;
import com.solvelix.connect.util.ConnectionTestResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The OIDC plugin's calls. getPublicConfig is answered without a session: the login window reads it
 * before anyone has logged in.
 */
@Path("/plugins/oidc")
@Tag(name = "Plugin Services")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public interface OIDCServletInterface extends BaseServletInterface {

	@GET
	@Path("/license-check")
	@Operation(summary = "Check whether the OIDC plugin is licensed on this server")
	@SolvelixOperation(name = "oidcLicenseCheck", display = "OIDC License Check", auditable = false)
	public ConnectionTestResponse licenseCheck() throws ClientException;

	// JSON text of OidcPublicConfigResponse; it holds no secret.
	@GET
	@Path("/public-config")
	@Operation(summary = "Public OIDC settings for the login window (no session needed)")
	@SolvelixOperation(name = "getOidcPublicConfig", display = "Get OIDC Public Config", auditable = false)
	public String getPublicConfig() throws ClientException;

	// False when exclusive (SSO-only) mode keeps this user out of the Administrator.
	@GET
	@Path("/verify-login")
	@Operation(summary = "Whether a user who logged in locally may use the Administrator")
	@SolvelixOperation(name = "verifyOidcLoginForUi", display = "Verify Login For UI", auditable = false)
	public boolean verifyLoginForUi(@Param("userId") @QueryParam("userId") Integer userId) throws ClientException;

	// The OIDC settings, plus the RBAC roles as a JSON object (id to name) under "rbac.roles".
	@GET
	@Path("/properties")
	@Operation(summary = "OIDC settings and RBAC roles for the settings tab")
	@SolvelixOperation(name = "getOidcPluginPropertiesRefresh", display = "Get OIDC Settings", auditable = false)
	public Properties getPluginPropertiesRefresh() throws ClientException;

	// The body is JSON text of RunOidcConnectionTestRequest.
	@POST
	@Path("/connection-test")
	@Operation(summary = "Exchange a test authorization code and check the tokens")
	@SolvelixOperation(name = "runOidcConnectionTest", display = "Run OIDC Connection Test")
	public Properties runOidcConnectionTest(@Param("serializedRequest") String serializedRequest) throws ClientException;
}
