/*
 * Base for services that POST XML to a server over Apache HttpClient and read the reply as text or
 * save it to a file. The constructor derives a device code from the phone's device and subscriber
 * ids, and every request carries it in a UID header next to the phone model. Each request builds a
 * new client with redirects off and timeouts from T. The client is kept in a field so the reading
 * methods can shut its connection manager down after the response, so one instance should run one
 * request at a time. Transport failures become UpdateErrorException, while failures reading the
 * reply give null or false.
 */
package com.tordenix.connectionmanager.services;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tordenix.connectionmanager.Utils.ContentProvider;
import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.exceptions.UpdateErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BaseNetworkService extends Thread {

	/**
	 * Set by getCode in the constructor as convert(device id) + "D" + convert(subscriber id).
	 */
	protected String code;
	/**
	 * Subclasses put their own element between BODY_START and BODY_FINISH to form the request
	 * body.
	 */
	protected String BODY_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>";
	protected String BODY_FINISH = "</request>";
	
	protected Context context;

	/** The client of the current request; its connection manager is shut down once the request fails or its response is read. */
	private HttpClient httpclient;
	
	public BaseNetworkService(Context iContext){
		context = iContext;
		// Runs during construction, so a device or subscriber id that Long.parseLong rejects
		// throws NumberFormatException from the constructor.
		getCode();
	}
	
	/**
	 * On success the response comes back with its body unread and the client still open; the
	 * caller reads it and shuts the connection manager down. A response of any HTTP status is
	 * returned.
	 */
	private HttpResponse executeRequest(HttpRequestBase httprequest) throws UpdateErrorException{
		
		// Add additional some useful headers
		httprequest.addHeader("PHMODEL", Build.MODEL);
		httprequest.addHeader("UID", code);
		
		httpclient = new DefaultHttpClient();

		// declare the redirection behavior. We dont allow to redirect
		HttpClientParams.setRedirecting(httpclient.getParams(), false);

		HttpParams httpParameters = httpclient.getParams();
		// Set the default socket timeout (SO_TIMEOUT) in millis when waiting for
		// data.
		HttpConnectionParams.setSoTimeout(httpParameters, T.timeoutSocket);
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, T.timeoutConnection);

		try {
			return httpclient.execute(httprequest);
		} catch (ClientProtocolException e) {
			LogHelper.d(context, "executeHttpPost: ClientProtocolException. we will try later one more time. " + e, 2);
			// Releases the connection before the checked error reaches the caller, who never gets
			// the client.
			httpclient.getConnectionManager().shutdown();
			throw new UpdateErrorException();
		} catch (IOException e) {
			LogHelper.d(context, "executeHttpPost: IOException. we will try later one more time. " + e, 2);
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			throw new UpdateErrorException();// here we can check if there is
												// problem with inet. if so - we
												// should not show dialog
		}
	}

	/**
	 * Attaches the body, runs the request and reads the whole reply line by line. Returns null
	 * when the content stream cannot be opened or read; the connection manager is shut down on
	 * every path once the request has succeeded.
	 */
	protected String executeHttpAndGetString(HttpPost httppost, HttpEntity entity) throws UpdateErrorException {
		httppost.setEntity(entity);
		HttpResponse response = executeRequest(httppost);
		String resultAsString = null;
		BufferedReader reader = null;

		try {
			// get content
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		} catch (IllegalStateException e) {
			LogHelper.d(context, "executeHttpAndGetString: IllegalStateException. " + e, 2);
			httpclient.getConnectionManager().shutdown();
			return resultAsString;
		} catch (IOException e) {
			LogHelper.d(context, "executeHttpAndGetString: IOException. " + e, 2);
			httpclient.getConnectionManager().shutdown();
			return resultAsString;
		}

		// read content
		StringBuffer buffer = new StringBuffer("");
		String line = "";
		// Each line gets the separator appended, the last one too, so on Android a reply with
		// lines a and b becomes "a\nb\n".
		String NL = System.getProperty("line.separator");
		try {
			while ((line = reader.readLine()) != null) {
				buffer.append(line + NL);
			}
			reader.close();// we don't need reader anymore
		} catch (IOException e) {
			LogHelper.d(context, "executeHttpAndGetString: Cannot convert result to string. " + e, 2);
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return resultAsString;
		} finally {
			// The finally also runs after the catch returns, so both paths release the connection.
			httpclient.getConnectionManager().shutdown();
		}
		resultAsString = buffer.toString();

		return resultAsString;
	}

	/**
	 * Function to calculate some unique code of the device.
	 */
	private void getCode() {
		// A missing id counts as 0, which convert turns into 00F00F00F00F00F00F000.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Long IMEI, IMSI;
		if (manager.getDeviceId() != null) {
			// An IMEI is decimal digits; an MEID (CDMA phones) is hexadecimal.
			IMEI = Long.parseLong(manager.getDeviceId(), manager.getDeviceId().matches("[0-9]+") ? 10 : 16);
		} else {
			IMEI = 0L;
		}
		if (manager.getSubscriberId() != null) {
			IMSI = Long.parseLong(manager.getSubscriberId());
		} else {
			IMSI = 0L;
		}

		LogHelper.d(context, "executeHttpAndGetString: IMEI: " + IMEI, 2);
		LogHelper.d(context, "executeHttpAndGetString: IMSI: " + IMSI, 2);

		code = convert(IMEI) + "D" + convert(IMSI);

		LogHelper.d(context, "executeHttpAndGetString: code: " + code, 2);
	}

	/**
	 * Splits the value by mixed radix. It divides by 104, 100, 109, 100, 109 and 109 in turn,
	 * writing each remainder padded to at least two digits and followed by F, then the last
	 * quotient padded to at least three digits. Example: 12345 gives 73F18F01F00F00F00F000, since
	 * 12345 = 118 × 104 + 73, 118 = 1 × 100 + 18 and 1 = 0 × 109 + 1.
	 */
	private String convert(Long value) {
		Long tempValue = value;
		Long tempValue2 = null;
		String result = "";
		Integer[] degreies = { 104, 100, 109, 100, 109, 109 };
		for (int i = 0; i < degreies.length; i++) {
			tempValue2 = tempValue / degreies[i];
			Long tempValue3 = tempValue - tempValue2 * degreies[i];
			tempValue = tempValue2;
			if (tempValue3 == 0) {
				result += "00";
			} else {
				if (tempValue3 > 9) {
					result += tempValue3;
				} else {
					result += "0" + tempValue3;
				}
			}
			result += "F";
		}

		// tempValue2 is the quotient of the final division; the loop always runs, so it is set.
		if (tempValue2 > 99) {
			result += tempValue2;
		} else if (tempValue2 > 9) {
			result += "0" + tempValue2;
		} else if (tempValue2 > 0) {
			result += "00" + tempValue2;
		} else {
			result += "000";
		}
		return result;
	}

	/**
	 * Execute post request and save file.
	 */
	public Boolean executeHttpPostAndGetBinary(HttpPost httppost, String pathToFile) throws UpdateErrorException {
		// Streams the body into the file through ContentProvider.saveBinaryFile and returns its
		// result. A failure opening the stream gives false, and a failed request throws
		// UpdateErrorException.
		HttpResponse response = executeRequest(httppost);
		Boolean isDownloaded = false;
		
		try {
			// get content
			isDownloaded = ContentProvider.saveBinaryFile(response.getEntity().getContent(), pathToFile);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return isDownloaded;
	}
}
