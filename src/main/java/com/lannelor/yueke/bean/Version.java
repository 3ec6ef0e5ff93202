/*
 * Bare holder for an update's description, time, download url, version and forced flag, all kept
 * as strings with no parsing or checks.
 */
package com.lannelor.yueke.bean;

/**
 * 新版本: 更新说明, 时间, 下载地址, 版本号, 是否强制更新
 */
public class Version {
	private String dep;
	private String time;
	private String url;
	private String version;
	/**
	 * A string rather than a boolean, so readers compare its text to decide whether the update is
	 * forced.
	 */
	private String isForced;

	public String getDep() {
		return dep;
	}

	public void setDep(String dep) {
		this.dep = dep;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIsForced() {
		return isForced;
	}

	public void setIsForced(String isForced) {
		this.isForced = isForced;
	}
}
