package com.company.traveldaily.query.base;

/**
 * A request to the app's server: its path follows the server's address, a setting that points at
 * this machine unless setServerUrl changes it.
 */
public class appQuery extends baseQuery {
	private static String serverUrl = "http://127.0.0.1:8080";

	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	public appQuery(String path) {
		super();
		setUrl(serverUrl + path);
	}

	/**
	 * No request is signed, so ignoreSecurity changes nothing.
	 */
	public appQuery(String path, boolean ignoreSecurity) {
		this(path);
	}
}
