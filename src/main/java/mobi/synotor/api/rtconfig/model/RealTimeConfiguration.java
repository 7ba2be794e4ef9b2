/*
 * Holds the configuration that Gson parses from the config service's JSON, mapping snake_case keys
 * onto fields. Gson can build it through the package-private no-argument constructor, so the field
 * initializers apply. A missing key therefore leaves an empty string, false or an empty array
 * instead of null.
 */
package mobi.synotor.api.rtconfig.model;

import com.google.gson.annotations.SerializedName;

/**
 * Real-time configuration returned by the config service.
 */
public class RealTimeConfiguration {

	@SerializedName("upgrade_url")
	private String upgradeUrl = "";

	@SerializedName("update_url")
	private String updateUrl = "";

	@SerializedName("force_update")
	private boolean forceUpdate = false;

	@SerializedName("version_codes")
	private int[] versionCodes = new int[0];

	/* package */RealTimeConfiguration() {
	}

	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	/**
	 * Returns the field's own array, so a caller's writes to it show up here.
	 */
	public int[] getVersionCodes() {
		return versionCodes;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}
}
