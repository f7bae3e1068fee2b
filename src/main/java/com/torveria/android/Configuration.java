/*
 * Holds the settings used to reach the server and identify the app, each behind a plain getter and
 * setter. Connection values have defaults (two hosts, port 443 for both, 60 second timeouts, 30
 * second heartbeat, a queue limit of 50), while the API key and device identifiers stay null until
 * set. The strategy used to notify the user is given at construction and can be swapped later.
 */
package com.torveria.android;

class Configuration {

	// Configuration variables
	private String pushLinkVersion = "5.5.3";
	private String httpHost = "www.torveria.com";
	private String tcpHost = "push.torveria.com";
	/**
	 * DownloadHandler uses this port both to register the https scheme and inside the request URL,
	 * so the two always match.
	 */
	private int httpPort = 443;
	private int tcpPort = 443;
	/**
	 * Stored in seconds; DownloadHandler multiplies by 1000, so 60 becomes a 60000 ms connection
	 * timeout.
	 */
	private int connectionTimeoutInSeconds = 60;
	/**
	 * Also seconds, turned into the socket read timeout the same way.
	 */
	private int httpSocketTimeoutInSeconds = 60;
	private int heartbeatIntervalInSeconds = 30;
	private int maxExceptionQueueSize = 50;
	private boolean exceptionNotification = true;
	private boolean idle = true;
	/**
	 * An Android resource id for the icon; it stays 0 until setNotificationIcon is called.
	 */
	private int notificationIcon;

	// Application and device identification
	private String apiKey;
	/**
	 * These identifiers start as null and must be set before a download, because DownloadHandler
	 * passes them to URLEncoder.encode, which throws on null; that error is caught and logged
	 * there, and no request is sent.
	 */
	private String deviceId;
	private String packageName;
	private String androidId;

	/**
	 * The active notification strategy, such as the pop up or broadcast variants; it is never
	 * null-checked here.
	 */
	private Strategy currentStrategy;

	public Configuration(Strategy currentStrategy) {
		this.currentStrategy = currentStrategy;
	}

	// Getters and Setters
	public String getPushLinkVersion() {
		return pushLinkVersion;
	}

	public void setPushLinkVersion(String pushLinkVersion) {
		this.pushLinkVersion = pushLinkVersion;
	}

	public String getHttpHost() {
		return httpHost;
	}

	public void setHttpHost(String httpHost) {
		this.httpHost = httpHost;
	}

	public String getTcpHost() {
		return tcpHost;
	}

	public void setTcpHost(String tcpHost) {
		this.tcpHost = tcpHost;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	public int getConnectionTimeoutInSeconds() {
		return connectionTimeoutInSeconds;
	}

	public void setConnectionTimeoutInSeconds(int connectionTimeoutInSeconds) {
		this.connectionTimeoutInSeconds = connectionTimeoutInSeconds;
	}

	public int getHttpSocketTimeoutInSeconds() {
		return httpSocketTimeoutInSeconds;
	}

	public void setHttpSocketTimeoutInSeconds(int httpSocketTimeoutInSeconds) {
		this.httpSocketTimeoutInSeconds = httpSocketTimeoutInSeconds;
	}

	public int getHeartbeatIntervalInSeconds() {
		return heartbeatIntervalInSeconds;
	}

	public void setHeartbeatIntervalInSeconds(int heartbeatIntervalInSeconds) {
		this.heartbeatIntervalInSeconds = heartbeatIntervalInSeconds;
	}

	public int getMaxExceptionQueueSize() {
		return maxExceptionQueueSize;
	}

	public void setMaxExceptionQueueSize(int maxExceptionQueueSize) {
		this.maxExceptionQueueSize = maxExceptionQueueSize;
	}

	public boolean isExceptionNotification() {
		return exceptionNotification;
	}

	public void setExceptionNotification(boolean exceptionNotification) {
		this.exceptionNotification = exceptionNotification;
	}

	public boolean isIdle() {
		return idle;
	}

	public void setIdle(boolean idle) {
		this.idle = idle;
	}

	public int getNotificationIcon() {
		return notificationIcon;
	}

	public void setNotificationIcon(int notificationIcon) {
		this.notificationIcon = notificationIcon;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAndroidId() {
		return androidId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public Strategy getCurrentStrategy() {
		return currentStrategy;
	}

	/**
	 * Replacing the strategy does not dismiss anything the old one showed; call unNotifyUser on it
	 * first if that matters.
	 */
	public void setCurrentStrategy(Strategy currentStrategy) {
		this.currentStrategy = currentStrategy;
	}
}
