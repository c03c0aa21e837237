/*
 * Contract for a model saved and restored as named string preferences.
 */
package com.tordenix.connectionmanager.Model;

import java.util.Map;

public interface IWidgetModelSaveContract {
	public void init();
	public String getPrefname();
	public Map<String, String> getPrefsToSave();
	public void setValueForPref(String prefName, String value);
}
