/*
 * Declares the REST contract for license management under /plugins/license-manager. It covers
 * validate-only parsing, listing, fetching, installing and removing licenses, a pending-restart
 * flag and per-plugin status. JAX-RS annotations bind each method to an HTTP verb and path,
 * Swagger annotations describe it for generated API docs, and SolvelixOperation names it for the
 * client framework. Most read calls return JSON text as a String rather than a typed object, so
 * callers parse the body themselves.
 */
package com.dorreto.licensemanager.shared.interfaces;

import com.dorreto.licensemanager.shared.model.LicenseInfo;
import com.solvelix.connect.client.core.ClientException;
import com.solvelix.connect.client.core.api.BaseServletInterface;
import com.solvelix.connect.client.core.api.SolvelixOperation;
import com.solvelix.connect.client.core.api.Param;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Every method here accepts and produces XML or JSON, with JAX-RS choosing by the request's
 * Content-Type and Accept headers; method paths are relative to this base.
 */
@Path("/plugins/license-manager")
@Tag(name = "Plugin Services")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public interface LicenseManagerServletInterface extends BaseServletInterface {

	// The summary says it parses and checks the body but stores nothing; hidden = true keeps it
	// out of the generated OpenAPI spec.
	@POST
	@Path("/parseLicense")
	@Operation(summary = "Parse and validate a license (validate-only; does not persist)", hidden = true)
	@ApiResponse(responseCode = "200", description = "License parsed and validated", content = {
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class)),
			@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = String.class)) })
	@SolvelixOperation(name = "parseLicense", display = "Parse License", auditable = false)
	public String parseLicense(@Param("licenseJson") @RequestBody(description = "JSON-serialized license data to be parsed and validated", required = true, content = {
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class)),
			@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = String.class)) }) String licenseJson) throws ClientException;

	// Returns every installed license as a JSON array string; with nothing installed the
	// documented result is an empty array, not an error.
	@GET
	@Path("/licenses")
	@Operation(summary = "List all installed licenses")
	@ApiResponse(responseCode = "200", description = "JSON array of LicenseInfo (empty array when none installed)", content = {
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class)),
			@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = String.class)) })
	@SolvelixOperation(name = "getLicenses", display = "List Licenses", auditable = false)
	public String getLicenses() throws ClientException;

	// The id is the license fingerprint. The 200 schema names LicenseInfo but the method returns a
	// String, so the body is that object already serialized.
	@GET
	@Path("/licenses/{id}")
	@Operation(summary = "Retrieve a single installed license by id (fingerprint)")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "License info retrieved successfully", content = {
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = LicenseInfo.class)),
				@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = LicenseInfo.class)) }),
		@ApiResponse(responseCode = "404", description = "No license with the given id")
	})
	@SolvelixOperation(name = "getLicense", display = "Get License", auditable = false)
	public String getLicense(@Param("id") @PathParam("id") String id) throws ClientException;

	// Same path as the list call but POST: installs by fingerprint, so a license with an equal
	// fingerprint is replaced rather than duplicated; 400 means validation failed.
	@POST
	@Path("/licenses")
	@Operation(summary = "Install a license (upsert by fingerprint)")
	@ApiResponses({
		// An identical re-upload is documented to succeed and change nothing, so clients can retry
		// an install safely.
		@ApiResponse(responseCode = "200", description = "License installed successfully. Identical re-uploads are silent no-ops.", content = {
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = LicenseInfo.class)),
				@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = LicenseInfo.class)) }),
		@ApiResponse(responseCode = "400", description = "License validation failed")
	})
	@SolvelixOperation(name = "installLicense", display = "Install License")
	public String installLicense(@Param("licenseJson") @RequestBody(description = "JSON-serialized license data to install", required = true, content = {
			@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class)),
			@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = String.class)) }) String licenseJson) throws ClientException;

	// Deletes one license by the same fingerprint id that getLicense uses; 404 when no installed
	// license has that id.
	@DELETE
	@Path("/licenses/{id}")
	@Operation(summary = "Remove a single installed license by id")
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "License removed successfully"),
		@ApiResponse(responseCode = "404", description = "No license with the given id")
	})
	@SolvelixOperation(name = "removeLicense", display = "Remove License")
	public void removeLicense(@Param("id") @PathParam("id") String id) throws ClientException;

	// DELETE on the bare /licenses path clears every license; unlike the read calls, which set
	// auditable to false, this sets it to true.
	@DELETE
	@Path("/licenses")
	@Operation(summary = "Remove all installed licenses")
	@ApiResponse(responseCode = "200", description = "All licenses removed successfully")
	@SolvelixOperation(name = "removeAllLicenses", display = "Remove All Licenses", auditable = true)
	public void removeAllLicenses() throws ClientException;

	// Returns a plain boolean, not JSON text; true once any license has been installed or removed
	// since the last restart.
	@GET
	@Path("/pending-restart")
	@Operation(summary = "Check whether a server restart is recommended (set after any install or remove)")
	@ApiResponse(
			responseCode = "200",
			description = "true if at least one license was installed or removed since the last restart",
			content = {
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = Boolean.class)),
				@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = Boolean.class))
			})
	@SolvelixOperation(name = "getPendingRestart", display = "Get Pending Restart Flag", auditable = false)
	public boolean getPendingRestart() throws ClientException;

	// Merges offline and online license state into one RuntimePluginStatus array, documented to
	// list every known plugin, UNLICENSED where no valid license covers it.
	@GET
	@Path("/plugin-license-statuses")
	@Operation(summary = "Get runtime license status per plugin (offline + online combined)")
	@ApiResponse(
			responseCode = "200",
			description = "JSON array of RuntimePluginStatus; always includes an entry for every known Innovar plugin, UNLICENSED when no valid license covers it",
			content = {
				@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = String.class)),
				@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = String.class))
			})
	@SolvelixOperation(name = "getPluginLicenseStatuses", display = "Get Plugin License Statuses", auditable = false)
	public String getPluginLicenseStatuses() throws ClientException;
}
