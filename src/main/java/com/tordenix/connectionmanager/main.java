package com.tordenix.connectionmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.tordenix.connectionmanager.Listener.ConnectListener;
import com.tordenix.connectionmanager.Listener.DisconnectListener;
import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Receiver.WiFiScanReceiver;
import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.exceptions.UpdateErrorException;
import com.tordenix.connectionmanager.services.CredentialService;
import com.tordenix.connectionmanager.services.NetworkService;

import java.util.List;

public class main extends Activity {
	static Boolean isWiFiEnabled;
	WifiManager wifi;
	BroadcastReceiver receiver;
	public static final int STATUS_SEARCH = 5;
	
	/**
	 * Current status code shown on the screen.
	 */
	Integer msg1=R.string.scan_message;

	/**
	 * Second argument of the last status message received.
	 */
	Integer msg2=-1;
	
	/**
	 * Set in onCreate and cleared in onPause.
	 * Lets onResume skip the rescan when it is called right after onCreate.
	 */
	private boolean comesAfterOnCreate	= false;
	
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        //removes wifi profile with old wifi name.
        unregisterObsoleteWiFi();
       
        comesAfterOnCreate=true;
        
		LogHelper.d(this, "\n\n\nApplication started.", 2);
        
		//check the data for login and password available in case we are not running the first time.
        Model model = Model.retrieveModel(main.this, -1);
        wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        
        //We want to control if the WiFi is enabled in case we need to return initial state when application stops.
        isWiFiEnabled = wifi.isWifiEnabled();
        // The original state is kept in a static field before WiFi is forced on, so onStop can put
        // it back.
        if (isWiFiEnabled == false) {
            wifi.setWifiEnabled(true);
        }
        
        Thread thread;
        // Only a stored model whose last update date is zero counts as a first run. A null model
        // falls to the else branch, where model.getLogin() throws.
        boolean isAppRunFirstTime = (model != null && model.getLastUpdateDate() == 0);
 
        if (isAppRunFirstTime) {
        	msg1 = R.string.first_run;
        	
        	LogHelper.d(this, "Credential information was not loaded yet. This is the first try to get it.", 2);
        	//in any case it will place current message to the widget and UI. and will load credentials.
            thread = new CredentialService(this, null, myViewUpdateHandler);
            thread.start();
        }else{
        	//The case when application starts second, third... time and we have login and password.
        	if (!(model.getLogin().length() == 0 || model.getPassword().length() == 0)){
        		startScan();
        	}else{
        		//login or password is empty
        		msg1 = 7;
        	}
        }   
        updateView(); 
    }
    /**
     * Removes the configured WiFi profile that still uses the obsolete network name.
     */
    private void unregisterObsoleteWiFi(){
    	LogHelper.d(this, "Try to find obsolete WIFI network: " + T.WIFI_NAME_OBSOLETE, 1);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    	List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    	// getConfiguredNetworks can return null, for example while WiFi is off, so that case skips
    	// the search.
    	if(configuredNetworks != null){
	    	for (int i=0; i < configuredNetworks.size(); i++){
	    		// Every configured profile whose SSID equals the obsolete name is removed, not
	    		// just the first one found.
	    		if(T.WIFI_NAME_OBSOLETE.equals(configuredNetworks.get(i).SSID)){
	    			wifiManager.removeNetwork(configuredNetworks.get(i).networkId);
	    	        LogHelper.d(this, "Obsolete WIFI found: " + T.WIFI_NAME_OBSOLETE + " wifi network should be removed.", 1);
	    		}
	    	}
    	}
    }
    
    @Override
   	protected void onStart() {
   		super.onStart();
   		EasyTracker.getInstance(this).activityStart(this);
   	}

   
	@Override
    public void onStop(){
		super.onStop();
		/*
		 * Here we need to return initial state of the WiFi connection.
		 * If WiFi was not activated we will disable it here back again.
		 */
		LogHelper.d(this, "Main: receiver was UNregistered.", 2);

		if(receiver != null){
        	unregisterReceiver(receiver);
        	// Cleared so that a later startScan does not unregister the same receiver a second
        	// time.
        	receiver = null;
        }
		// Restores the WiFi state recorded in onCreate. Because setWifiEnabled(true) in
		// onWiFiConnected overwrites that record, once the expected network has been seen WiFi
		// stays on after the activity stops.
		wifi.setWifiEnabled(isWiFiEnabled);
		EasyTracker.getInstance(this).activityStop(this);
	}   
	
	@Override
	public void onPause(){
		super.onPause();
		comesAfterOnCreate=false;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// onResume also runs right after onCreate, which has already started a scan or credential
		// load. The flag skips that duplicate, so only a return from a pause rescans.
		if(!comesAfterOnCreate){
			msg1 = STATUS_SEARCH;
			updateView(); 			
			startScan();
		}
	}
   	
    public void setConnectButton(){
        Button btn = (Button) findViewById(R.id.connect);
        btn.setOnClickListener(new ConnectListener(this, myViewUpdateHandler));
        btn.setText(R.string.login);
        btn.setEnabled(true);
        // Visibility 0 is View.VISIBLE.
        btn.setVisibility(0);
    }
    public void setDisconnectButton(){
        Button btn = (Button) findViewById(R.id.connect);
        btn.setText(R.string.logoff);
        btn.setOnClickListener(new DisconnectListener(this, myViewUpdateHandler));
        btn.setEnabled(true);
        btn.setVisibility(0);
    }   
    
    public void startScan(){
        
        // A receiver left from an earlier scan is removed first, so each scan result is delivered
        // to a single receiver.
        if(receiver != null){
        	unregisterReceiver(receiver);
        }
        Button connect =  (Button) findViewById(R.id.connect);
        // Visibility 4 is View.INVISIBLE. The button stays hidden until the scan result handler
        // shows login or logoff.
        connect.setVisibility(4);
        
        //register BroadcastReceiver.
        receiver = new WiFiScanReceiver( onWiFiConnected );
        registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        
		LogHelper.d(this, "Main: receiver was registered.", 2);
		wifi.startScan();        
    }
       
    public Handler myViewUpdateHandler = new Handler()
    {

        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );           
            // Every status message replaces both codes. arg1 selects the screen text in
            // updateView, so a message with arg1 0 matches no branch and only clears the details
            // field.
            msg1 = msg.arg1;
            msg2 = msg.arg2;
            
            updateView();
        }
    };

    /**
     * Maps status code msg1 to the screen text and button state: 1 connected, 2 prohibited, 3 not
     * connected, 4 rejected, 5 searching, 6 disconnected, 7 model message. Codes 5 and 6 also
     * start a new scan.
     */
    private void updateView()    {
    	
    	//Model that holds information like Message. Login. etc...
    	Model model = Model.retrieveModel(this, -1);
    	
    	//additional details field, cleared on each update
    	TextView node = (TextView) findViewById(R.id.message2);
    	node.setText("");
    	
    	if (msg1 != null)
    	{
	    	//informational message display
	        TextView tview = (TextView)findViewById(R.id.message);
	    	Button connect =  (Button) findViewById(R.id.connect);
	    	
	    	int type = msg1;
	    	
	    	if(type == 1){
	    		LogHelper.d(this, "Current Status: Connected.", 1);
	    		tview.setText(R.string.connected_message);
			    	
	    		// Pushes the widget text to listeners of the custom action, which includes
	    		// IncomingReceiver.
	    		Intent intent = new Intent();
	    		intent.setAction("com.yzigo.custom.intent.action.change_message");
	    		intent.putExtra("com.yzigo.custom.intent.message", (String) getResources().getString(R.string.widget_message));
	    		sendBroadcast(intent);  
			    	
	    		setDisconnectButton();			    	
	    	}
	    	else if(type == 2){
	    		LogHelper.d(this, "Current Status: Status changed to prohibited.", 1);
	    		tview.setText(R.string.prohibited_message);
			    	
	    	} else if(type == 3){
	    		LogHelper.d(this, "Current Status: Status changed to NOT connected.", 1);
			    	
	    		tview.setText(R.string.not_connected_message);
	    		connect.setVisibility(4);
	    			
			}else if(type == 4){
				LogHelper.d(this, "Current Status: Status changed to rejected.", 1);
			   	
				tview.setText(R.string.regected_message);                   	
				
			}else if(type == STATUS_SEARCH){
				LogHelper.d(this, "Current Status: Status changed to start scan.", 1);
			    	
				tview.setText(R.string.scan_message);
					
				connect.setVisibility(4);
	    		startScan();
	    		
			}else if(type == 6){
				LogHelper.d(this, "Current Status: Status changed to disconnected.", 1);
			    	
				tview.setText(R.string.disconnected);
			    	
				connect.setVisibility(4);
				startScan();
				
			}else if(type == 7){
				LogHelper.d(this, "Current Status: Show another message. Login or Password is empty", 1);
			    	
				// Assumes retrieveModel returned a model. A null model here throws.
				tview.setText(model.getMessage());
			}else if(type == R.string.first_run || type == R.string.scan_message){
				// Before the first status code arrives msg1 holds the id of the text to show.
				tview.setText(type);
			}
	        }
	}
    
	/**
	 * Handles the WiFi scan results reported by WiFiScanReceiver.
	 */
    public Handler onWiFiConnected = new Handler(){
        public void handleMessage( Message msg )
        {	
            super.handleMessage( msg );
            LogHelper.d(main.this, "WiFiScanReceiver received the message.", 1);

	        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	        
		    ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo.State state = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    
		    TextView message = (TextView) findViewById(R.id.message);
	        Button btn =  (Button)findViewById(R.id.connect);
	        /*
	         * We need to disable connect button if password or username are empty of absent
	         */
	        Model model = Model.retrieveModel(main.this, -1);
	        
	        // Without both login and password no connection can be attempted, so the button is
	        // disabled and the scan result is otherwise ignored.
	        if(model == null || model.getLogin().length() == 0 || model.getPassword().length() == 0){
				LogHelper.d(main.this, "WiFiScanReceiver: Login or password was not specified. Login impossible.", 1);
				//Disable the connect or disconnect buttons since the password and username are missing or empty.
    			btn.setEnabled(false);
    			btn.setText("Disabled");
    			if(model != null){
    				message.setText(model.getMessage());
    			}
				return;
			}        
                    
	        //looking for the expected network
	        try{
		        LogHelper.d(main.this, "WiFiScanReceiver. onReceive. wifiState: " + state + " current network >"+wifi.getConnectionInfo().getSSID()+"< we are looking for >" + T.WIFI_NAME + "<", 1);	  

                // Only a connected WiFi whose normalized SSID equals T.WIFI_NAME leads to the
                // status check. Any other network falls through to the not available message.
                if ((state == NetworkInfo.State.CONNECTED) && 
                		T.WIFI_NAME.equals(Utils.getNormilizedName(wifi.getConnectionInfo().getSSID())))
                {
            		NetworkService service = new NetworkService(main.this, true, myViewUpdateHandler);
    		        int value = service.readConnectInformation();
    		        
    		        LogHelper.d(main.this, "WiFiScanReceiver. Connected to " + T.WIFI_NAME + ". Check status if we are connected to Internet: " + value, 1);
    		        
        			// A value of 1 is handled as already online and shows the disconnect button.
        			// Any other value offers a login.
        			if (value != 1) {
    	    	        message.setText(R.string.available_message);
    	    	        setConnectButton();
        			}else{
    	    	        message.setText(R.string.connected_message);
    	    	        setDisconnectButton();
        			}  
        			// Records WiFi as enabled so that onStop does not switch it off.
        			setWifiEnabled(true);
        			return;
                }else{
                	Utils.resetWidgetMessage(main.this);
                	
        	        message.setText(R.string.connect_to_zebra);
                }              
	        }catch(UpdateErrorException e){
	        	e.printStackTrace();
	        }
	        // Reached when the expected network is not connected or the status check threw. It
	        // overwrites the text set in the else branch just above.
	        btn.setVisibility(4);
	        message.setText(R.string.not_available_message);
        }
    };
    
    public void setMsg1Code(int status){
    	msg1 = status;
    }

    public static void setWifiEnabled(Boolean status){
    	isWiFiEnabled = status;
    }
    

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
