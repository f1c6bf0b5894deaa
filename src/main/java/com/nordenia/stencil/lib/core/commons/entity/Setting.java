package com.nordenia.stencil.lib.core.commons.entity;

/**
 * One row of the settings feed table: key, value and type.
 */
public class Setting {
	private String key;
	private String value;
	private String type;

	public static Setting create(String key, String value, String type) {
		Setting setting = new Setting();
		setting.key = key;
		setting.value = value;
		setting.type = type;
		return setting;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
