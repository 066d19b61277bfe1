/*
 * Holds one ad entry read from a JSON object. The id, names, version and URLs are fixed at
 * construction, while the local file locations and the show and install types can change later.
 * The setters for showType and installType also write the new value into the same JSONObject, so
 * getJson() reflects them when it is serialized again. Equality and hashing use only the id.
 */
package com.bravanex.coolad.bean;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String appName;
	private final String packageName;
	private final int versionCode;
	private final String description;
	private final String downloadURL;
	private final String iconURL;
	private final String exitImgURL;
	/**
	 * The three local file fields are null until their setters are called, since the constructor
	 * never assigns them.
	 */
	private File apkFile;
	private File iconFile;
	private File exitImgFile;
	private String showType;
	private String installType;

	/**
	 * Holds the reference passed to the constructor, and the two type setters change it in place,
	 * so any other holder of that object sees those changes.
	 */
	private final JSONObject json;

	/**
	 * Missing keys do not throw: optString yields an empty string and optInt yields 0, so a sparse
	 * object still builds a usable instance.
	 */
	public Advertisement(JSONObject json) {
		this.json = json;
		this.id = json.optString("id");
		this.appName = json.optString("appName");
		this.packageName = json.optString("packageName");
		this.versionCode = json.optInt("versionCode");

		this.description = json.optString("description");
		// The JSON keys end in "Url", while the getters end in "URL"; the key spelling must stay
		// as written for parsing to work.
		this.downloadURL = json.optString("downloadUrl");
		this.iconURL = json.optString("iconUrl");
		this.exitImgURL = json.optString("exitImgUrl");

		this.showType = json.optString("showType");
		// When the key is absent, installType becomes "install-after-download" rather than an
		// empty string.
		this.installType = json.optString("installType", "install-after-download");
	}

	public String getId() {
		return this.id;
	}

	public String getAppName() {
		return this.appName;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public int getVersionCode() {
		return this.versionCode;
	}

	public String getDescription() {
		return this.description;
	}

	public String getDownloadURL() {
		return this.downloadURL;
	}

	public String getIconURL() {
		return this.iconURL;
	}

	public String getExitImgURL() {
		return this.exitImgURL;
	}

	public JSONObject getJson() {
		return this.json;
	}

	public File getApkFile() {
		return this.apkFile;
	}

	public void setApkFile(File apkFile) {
		this.apkFile = apkFile;
	}

	public File getIconFile() {
		return this.iconFile;
	}

	public void setIconFile(File iconFile) {
		this.iconFile = iconFile;
	}

	public File getExitImgFile() {
		return this.exitImgFile;
	}

	public void setExitImgFile(File exitImgFile) {
		this.exitImgFile = exitImgFile;
	}

	public String getShowType() {
		return this.showType;
	}

	public void setShowType(String showType) {
		// The field is assigned before the put, so it keeps the new value even if writing to the
		// JSON fails and only a stack trace is printed.
		this.showType = showType;
		try {
			this.json.put("showType", this.showType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getInstallType() {
		return this.installType;
	}

	public void setInstallType(String installType) {
		this.installType = installType;
		try {
			this.json.put("installType", this.installType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// The hash depends on the id alone, matching equals, so two ads with the same id collide
		// in hash-based collections regardless of their other fields.
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Advertisement other = (Advertisement) obj;
		// Two ads with null ids count as equal.
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id)) {
			return false;
		}
		return true;
	}

}
