/*
 * Four string properties, application, key, value and type, each as a setter and getter pair.
 */
package com.nordenia.leaplibrary.api.vo;

/**
 * A profile value kept per application.
 */
public interface SettingVO {

	public void setApplication(String application);

	public String getApplication();

	public void setKey(String key);

	public String getKey();

	public void setValue(String value);

	public String getValue();

	public void setType(String type);

	public String getType();
}
