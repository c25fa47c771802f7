package com.dorreto.licensemanager.shared.dto.response;

import com.dorreto.licensemanager.shared.LicenseStatus;

/**
 * Runtime license status for a single plugin on this server.
 */
public class RuntimePluginStatus {

	private String pluginId;
	/**
	 * Serialized through LicenseStatus.displayName, e.g. "Active" rather than ACTIVE.
	 */
	private LicenseStatus status;
	/** Kind of license that governs the plugin. */
	private String source;
	/** Expiry of the governing license. */
	private String expiresAt;

	/**
	 * The no-argument constructor and the setters let reflection-based deserializers build
	 * instances. Removing them breaks reading this type from JSON.
	 */
	public RuntimePluginStatus() {
	}

	public RuntimePluginStatus(String pluginId, LicenseStatus status, String source, String expiresAt) {
		this.pluginId = pluginId;
		this.status = status;
		this.source = source;
		this.expiresAt = expiresAt;
	}

	public String getPluginId() { return pluginId; }
	public LicenseStatus getStatus() { return status; }
	public String getSource() { return source; }
	public String getExpiresAt() { return expiresAt; }

	public void setPluginId(String pluginId) { this.pluginId = pluginId; }
	public void setStatus(LicenseStatus status) { this.status = status; }
	public void setSource(String source) { this.source = source; }
	public void setExpiresAt(String expiresAt) { this.expiresAt = expiresAt; }
}
