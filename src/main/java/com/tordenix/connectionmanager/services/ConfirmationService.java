/*
 * Posts a fixed connman element to T.CREDENTIAL_URL and accepts any reply that contains
 * status="ok" or status="nok". run sends it at most once per loaded class, because the static flag
 * is set before sending and nothing here clears it. Errors are swallowed and the result is
 * discarded.
 */
package com.tordenix.connectionmanager.services;

import android.content.Context;

import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.exceptions.UpdateErrorException;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ConfirmationService extends BaseNetworkService implements Runnable {

	private static Boolean isServiceStarted = false;
	
	public ConfirmationService(Context context) {
		super(context);
	}

	@Override
	public void run() {
		LogHelper.d(context, "Service: ConfirmationService was started.", 1);
		if (!isServiceStarted) {
			isServiceStarted = true;
			
			try {
				sendConfirmation();
			} catch (UpdateErrorException e) {
				
			}
		}	
	}
	
	/**
	 * Either status counts as success. A null reply, an empty one, or one with neither status
	 * throws UpdateErrorException, which run ignores.
	 */
	private Boolean sendConfirmation() throws UpdateErrorException{
		HttpPost httppost = new HttpPost(T.CREDENTIAL_URL);
		LogHelper.d(context, "Get Login. Send request to: "+T.CREDENTIAL_URL, 1);
		StringEntity entity = null;
		try {
			entity = new StringEntity(BODY_START+
					 "<connman id=\"2\"/>"
					+BODY_FINISH);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String result = executeHttpAndGetString(httppost, entity);
		LogHelper.d(context,"Get Login. Response: \n"+result, 1);

		// parsing the response
		// check if ok or nok for settings
		if (result == null || result.length() < 1 || !( result.contains("status=\"nok\"") ||  result.contains("status=\"ok\"") )) {
			LogHelper.d(context, "updateSettings: Cannot load settings. nok or ok was not found.", 1);
			throw new UpdateErrorException();
		}
		
		return true;
		
	}

}
