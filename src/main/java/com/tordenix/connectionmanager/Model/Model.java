/*
 * Holds one widget's settings as fields and converts them to and from string preferences stored
 * under a single preference name. getPrefsToSave flattens the fields into a key-value map, and
 * setValueForPref reads stored strings back one key at a time, falling back to defaults when a
 * number cannot be parsed. The log-off text is kept character-shifted while stored. A static,
 * lazily filled cache of texts from an XML file supplies labels such as the rate-plan group titles
 * to the adapters.
 */
package com.tordenix.connectionmanager.Model;

import android.content.Context;
import android.util.Log;

import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.Utils.XMLParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Model extends AbstractModel{
	private static String WIDGET_PROVIDER_NAME = "com.tordenix.connectionmanager.connectionManager";
	private static String LOGIN = "trash.type";
	private static String PASSWORD = "trash.value";
	private static String LAST_UPDATE_DATE = "last.update.date";
	private static String UPDATE_INTERVAL = "last.update.interval";	
	private static String MESSAGE = "message";
	private static String LOG_OFF = "log.off.message";
	private static String SETTINGS_VERSION="settings.version";
	private static String INFO_VERSION="info.version";
	private static String COORDINATES_VERSION="coordinates.version";
	
	/**
	 * Only these four tags are looked up in the texts file, and each one found becomes a key in
	 * the resources map.
	 */
	private static String[] resourcesTag={"rate_plan_intro","rate_plan_group1","rate_plan_group2","rate_plan_group3"};
	/**
	 * Shared by all callers and filled once; after the first getResources call it is never
	 * reloaded.
	 */
	private static Map<String,String> resources=null;

	/**
	 * Used as the interval when the stored value fails to parse.
	 */
	private Long defaultUpdateInterval=300001L;
	private String settingsVersion="1";
	private String infoVersion="1";
	private String coordinatesVersion="1";
	private String password="";
	private String login="";
	private String message="";
	private String logOff="";
	private Long lastUpdateDate=0L;
	private Long updateInterval=defaultUpdateInterval;

	public static void clearAllPreferences(Context ctx){
		Log.d(T.DEBUG_MESSAGE, "Model was cleared.");
		clearAllPreferences(ctx, WIDGET_PROVIDER_NAME);
	}

	/**
	 * The constructor is private, so this is how instances are obtained. It stores the widget id,
	 * then loads saved values through the inherited retrievePrefs.
	 */
	public static Model retrieveModel(Context ctx, int widgetId){
		Model m=new Model(widgetId);
		m.retrievePrefs(ctx);
		return m;
	}

	private Model(int id){
		iid=id;
	}

	@Override
	public void init(){
		
	}
	
	@Override
	public String getPrefname() {
		return WIDGET_PROVIDER_NAME;
	}

	@Override	
	public Map<String,String> getPrefsToSave(){
		// All nine fields are returned as strings, with the Long values in decimal text, so an
		// interval of 300001 becomes "300001".
		Map<String,String> map=new HashMap<String,String>();
		map.put(LAST_UPDATE_DATE, lastUpdateDate.toString());
		map.put(UPDATE_INTERVAL, updateInterval.toString());
		map.put(LOGIN, login);
		map.put(PASSWORD, password);
		map.put(MESSAGE, message);
		map.put(SETTINGS_VERSION, settingsVersion);
		map.put(INFO_VERSION, infoVersion);
		map.put(COORDINATES_VERSION, coordinatesVersion);
		map.put(LOG_OFF, toSaveFormat(logOff));
		return map;
	}
	
	// Shifts every character by +3 before storing
	private String toSaveFormat(String data){
		String result="";
		// For example, "ab" is stored as "de".
		for(int i=0; i<data.length(); i++){
			int code=(int)data.charAt(i);
			result+=Character.toChars(code+3)[0];
		}
		return result;
	}

	// Reverses the +3 character shift of toSaveFormat
	private String toUseFormat(String data){
		String result="";
		// Turns a stored "de" back into "ab". setValueForPref runs this on the log-off entry, so
		// getLogOff returns the unshifted text.
		for(int i=0; i<data.length(); i++){
			int code=(int)data.charAt(i);
			result+=Character.toChars(code-3)[0];
		}
		return result;
	}

	private String joinArrayToString(List<String> data){
		String result="";
		// Prefixes every element with a semicolon and then strips the leading one, so ["a","b"]
		// gives "a;b" and an empty list gives "".
		for(int i=0; i<data.size(); i++)
			result+=";"+data.get(i);
		if(result.length()>0)
			result=result.substring(1);
		return result;
	}
	
	@Override
	public void setValueForPref(String key, String value) {
		// The checks are independent ifs, but the key constants all differ, so one call updates at
		// most one field and unknown keys are ignored.
		if(LAST_UPDATE_DATE.equals(key))
			try{
				// A null or non-numeric value throws NumberFormatException, which resets the date
				// to 0.
				lastUpdateDate=Long.parseLong(value);
			}
			catch(NumberFormatException e){
				lastUpdateDate=0L;
			}
		if(UPDATE_INTERVAL.equals(key))
			try{
				// Handled like the date, except that a bad value restores the default interval
				// rather than zero.
				updateInterval=Long.parseLong(value);
			}
			catch(NumberFormatException e){
				updateInterval=defaultUpdateInterval;
			}
		if(PASSWORD.equals(key))
			password=value;
		if(LOGIN.equals(key))
			login=value;
		if(MESSAGE.equals(key))
			message=value;
		if(LOG_OFF.equals(key))
			logOff=toUseFormat(value);
		
		if(SETTINGS_VERSION.equals(key))
			settingsVersion=value;
		if(INFO_VERSION.equals(key))
			infoVersion=value;
		if(COORDINATES_VERSION.equals(key))
			coordinatesVersion=value;
	}

	public void setLastUpdateDate(Long lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public Long getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setUpdateInterval(Long updateInterval) {
		this.updateInterval = updateInterval;
	}

	public Long getUpdateInterval() {
		return updateInterval;
	}
	
	public void setLogin(String login) {
		this.login = login;
	}

	public String getLogin() {
		return login;
	}
 
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getMessage(){
		return message;
	}

	public void setLogOff(String logOff) {
		this.logOff = logOff;
	}

	public String getLogOff() {
		return logOff;
	}
	
	public String getSettingsVersion() {
		return settingsVersion;
	}

	public void setSettingsVersion(String settingsVersion) {
		this.settingsVersion = settingsVersion;
	}

	public String getInfoVersion() {
		return infoVersion;
	}

	public void setInfoVersion(String infoVersion) {
		this.infoVersion = infoVersion;
	}

	public String getCoordinatesVersion() {
		return coordinatesVersion;
	}

	public void setCoordinatesVersion(String coordinatesVersion) {
		this.coordinatesVersion = coordinatesVersion;
	}

	public static Map<String,String> getResources(Context context){
		// The first call builds the map, and later calls return that same instance whatever
		// context they pass.
		if(resources==null){
			resources=new HashMap<String,String>();
			XMLParser parser = new XMLParser();
			String xml="";
			try {
				// If the read fails, the stack trace is printed and parsing continues with an
				// empty string.
				xml = Utils.readFileAsString(Utils.getTextsFileName(context));
			} catch (IOException e) {
				e.printStackTrace();
			}
			Document doc = parser.getDomElement(xml);
			// With no parsed document the map stays empty. Because it is no longer null, later
			// calls do not retry.
			if(doc!=null)
				for(int i=0; i<resourcesTag.length; i++){
					NodeList sourcesTag=doc.getElementsByTagName(resourcesTag[i]);
					if(sourcesTag.getLength()>0){
						// Only the first element for each tag is used. Its node name equals the
						// tag, so the keys match the names in resourcesTag.
						Element e=(Element)sourcesTag.item(0);
						String value=e.getTextContent();
						// Literal backslash-n sequences in the texts become real newlines before
						// they are cached.
						if(value!=null)
							value=value.replace("\\n", "\n");
						resources.put(e.getNodeName(),value);
					}
				}
		}
		return resources;
	}
}
