/*
 * Runs on its own thread and either logs in to a login page or logs off, as chosen by connect. It
 * posts the outcome to the handler: arg1 is a status code and arg2 is the response code recorded
 * by getStatus. The login URL is fetched once from T.CONNECT_URL and cached in a static field. The
 * logoff URL comes from the login reply and is also saved in the model, so a later process can
 * still disconnect. A static flag keeps two instances from running at once.
 */
package com.tordenix.connectionmanager.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.exceptions.UpdateErrorException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * requests login URL and sends authentication
 *  
 */


public class NetworkService extends BaseNetworkService implements Runnable{
	
	/**
	 * Static caches shared by all instances. An empty string means not yet known, which triggers a
	 * lookup in run.
	 */
	private static String logInUrl = "";
	private static String logOffUrl = "";
	private static final AtomicBoolean isServiceStarted = new AtomicBoolean(false);
	private boolean connect;

	// html parameters
	private String tagLogInStart = "<LoginURL>";
	private String tagLogInFinish = "</LoginURL>";
	private String tagLogOffStart = "<LogoffURL>";
	private String tagLogOffFinish = "</LogoffURL>";


	private Handler handler;
	/**
	 * Set only as a side effect of getStatus, and stays -1 when no reply was analysed.
	 */
	private int arg2 = -1;

	public NetworkService(Context context, Boolean connect, Handler handler) {
		super(context);
		this.connect = connect;
		this.handler = handler;
	}

	
	@Override
	public void run() {

		LogHelper.d(context," --- Start --- Authorization service started.", 2);
		// Check if we started twice.
		if(!isServiceStarted.compareAndSet(false, true)){
			return;
		}
			
		Message msg = new Message();
		try{	
			if(this.connect){
				// connect
				if(logInUrl.equals("")){
					readConnectInformation();		
				}
				msg.arg1 = sendCredentials(logInUrl);
	        } else {
	            // disconnect
				if("".equals(logOffUrl)){
					Model model = Model.retrieveModel(context, -1);
	            	logOffUrl = model.getLogOff();
				}
                msg.arg1 = disconnect(logOffUrl);
	        }
		} catch (UpdateErrorException e){
			LogHelper.d(context, "executeHttpPost: error has happened.", 2);
			msg.arg1 = 3;
			e.printStackTrace();
		} finally {
			// Cleared in finally, so even an unchecked exception frees the next run, although no
			// message is sent in that case.
			isServiceStarted.set(false);
		}
        msg.arg2 = arg2;
		// The handler is used without a null check, so callers must supply one.
		handler.sendMessage(msg);

		LogHelper.d(context," --- Stop --- Authorization service stop.", 2);
	}
	
	
	/**
	 * read information about service connection. Gets log in URL.
	 * @return status.
     */
	public int readConnectInformation() throws UpdateErrorException{
		
		HttpPost request = new HttpPost(T.CONNECT_URL);
		LogHelper.d(context, "Try to get LogIn URL. send request to: " + T.CONNECT_URL, 2);

		StringEntity body = null;
		try {
			String xml = BODY_START + "<test id=\""+ this.code +"\" />" + BODY_FINISH;
			body = new StringEntity(xml);
			LogHelper.d(context, "Body: \n"+ xml, 2);
		} catch (UnsupportedEncodingException e) {
			LogHelper.d(context, "Service: unsupported encoding exception", 2);
			e.printStackTrace();
		}
		String result =  executeHttpAndGetString(request, body);
		LogHelper.d(context, "Response: \n" + result +"\n\n ", 2);

		if((result == null) || (result.length() < 1) ){
			LogHelper.d(context, "readLoginUrl: Cannot load settings.", 2);
			throw new UpdateErrorException();
		}
		
		// getStatus returns only 1 to 4, so the login URL is always taken from this reply. If the
		// tags are missing it becomes empty again, and the next connect repeats this request.
		int status = getStatus(result);
		if(status!=-1){
			logInUrl = getTagValue(result, tagLogInStart, tagLogInFinish);
			LogHelper.d(context, "readLogInUrl: connection url found. " + logInUrl, 2);
		}

		return status;	
	}
	
	
	
	/**
	 * log In to login page.
	 * @param url
	 * @return status.
	 * @throws UpdateErrorException
     */
	private int sendCredentials(String url) throws UpdateErrorException{

		// The local logInUrl hides the static field, so the cached login URL is left as it is. The
		// separator depends on whether the URL already contains a query. Example: a URL without
		// '?' becomes url?UserName=u&Password=p&button=Login&FNAME=0&OriginatingServer=..., and
		// without a model the credentials part is empty.
		String logInUrl = url + (url.indexOf("?") >0?"&":"?") + getCredentialsString();
		logInUrl = logInUrl + "&button=" + "Login";
		logInUrl = logInUrl + "&FNAME=" + 0;
		logInUrl = logInUrl + "&OriginatingServer=" + T.CONNECT_URL;
		LogHelper.d(context, "LogIn: "+ url + "\n ", 2);
		HttpPost request = new HttpPost(logInUrl);
		StringEntity body = null;
		String result  = executeHttpAndGetString(request, body);
		LogHelper.d(context, "LogIn response: \n"+ result + "\n ", 2);
		// Saved to the model as well as the static field, so run can restore it through getLogOff
		// when the static field is empty.
		logOffUrl = getTagValue(result, tagLogOffStart, tagLogOffFinish);
		LogHelper.d(context, "readLogOffUrl: connection url found. " + logOffUrl, 2);
		Model model = Model.retrieveModel(context, -1);
		model.setLogOff(logOffUrl);
		model.savePreferences(context);
		return getStatus(result);
	}




	/**
	 * disconnect
	 * @param url
	 * @return
	 * @throws UpdateErrorException
     */
	private int disconnect(String url) throws UpdateErrorException{

		if(url.equals("")){
			LogHelper.d(context, "LogOff: Not connected yet.\n ", 2);
		} else{
			LogHelper.d(context, "LogOff: "+ url + "\n ", 2);
			HttpPost request = new HttpPost(url);
			StringEntity body = null;
			String result  = executeHttpAndGetString(request, body);
			// clear message.
			Intent i = new Intent();
			// Same action and extra as IncomingReceiver, with an empty message.
			i.setAction("com.yzigo.custom.intent.action.change_message");
			i.putExtra("com.yzigo.custom.intent.message", "");
			context.sendBroadcast(i);
			LogHelper.d(context, "LogOff response: \n"+ result + "\n ", 2);
		}
        // Always 6, whether or not a request was sent.
        return 6;
	}
	
	
	/**
	 * analyze response
	 * @param result
	 * @return
	 */
	private int getStatus(String result){
		int status= 1;// 1 = connected. 2 = prohibited. 4 = rejected. 3 = unknown response.
		// Checks run in this order and the first match wins. A reply without any ResponseCode tag
		// is treated like code 50: status 1 with arg2 50.
		if(!result.contains("<ResponseCode>")){
			LogHelper.d(context, "LogIn response: already connected", 2);
			arg2 = 50;		
		} else 
		if(result.contains("<ResponseCode>50</ResponseCode>")){
			LogHelper.d(context, "LogIn response: Connected. Response code 50", 2);
			arg2 = 50;
		} else 
		if(result.contains("<ResponseCode>0</ResponseCode>")){
			LogHelper.d(context, "LogIn response: Prohibited. Response code 0", 2);
			arg2 = 0;
			status = 2;
		} else 
		if(result.contains("<ResponseCode>100</ResponseCode>")){
			LogHelper.d(context, "LogIn response: Rejected. Response code 100", 2);
			arg2 = 100;
			status = 4;
		} else {
			status = 3;// unknown response
		} 
		return status;
	}
	
	
	/**
	 * Takes the text between the start tag and the first end tag anywhere in data. A tag at index
	 * 0 or 1 counts as absent. Example: in <x><LoginURL>abc</LoginURL>, start is 3, the text
	 * begins at 13 and finish is 16, giving abc.
	 */
	private String getTagValue(String data, String tagStart, String tagFinish){
		int start = data.indexOf(tagStart);
		int finish = data.indexOf(tagFinish);
		String result = "";
		if(start > 1 && finish >1 && start < finish){
			result = data.substring(tagStart.length()+start, finish);
		}
		return result;	
	}
	
	
	/**
	 * Login and password pass through Utils.encode before they go into the query string; without a
	 * model the result is empty.
	 */
	private String getCredentialsString(){
		String login="";
		String password="";
		Model model = Model.retrieveModel(context, -1);
		if(model != null){
			login = Utils.encode(model.getLogin());
			password = Utils.encode(model.getPassword());
			return "UserName=" + login + "&Password=" + password;
		}
		return "";
	}
	
}
