/*
 * Stores a widget model's string preferences in a private SharedPreferences file, one key set per
 * widget. The subclass supplies the file name, the values to save and how to apply a restored one.
 */
package com.tordenix.connectionmanager.Model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps a model's preferences in the SharedPreferences named by getPrefname(), one set per
 * widget id.
 */
public abstract class AbstractModel implements IWidgetModelSaveContract {
	protected int iid;

	/**
	 * For pref "login" and iid 5 the key is "login.5", so each widget id reads and writes its own
	 * values.
	 */
	private String keyFor(String pref) {
		return pref + "." + iid;
	}

	/**
	 * Restores every stored preference through setValueForPref; a preference that was never
	 * stored keeps its default.
	 */
	public void retrievePrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(getPrefname(), Context.MODE_PRIVATE);
		for (String pref : getPrefsToSave().keySet()) {
			if (prefs.contains(keyFor(pref))) {
				setValueForPref(pref, prefs.getString(keyFor(pref), ""));
			}
		}
	}

	public void savePreferences(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(getPrefname(), Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> pref : getPrefsToSave().entrySet()) {
			editor.putString(keyFor(pref.getKey()), pref.getValue());
		}
		editor.commit();
	}

	/**
	 * Clears the whole named file, every widget id's keys at once, not only this model's.
	 */
	public static void clearAllPreferences(Context context, String prefName) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
