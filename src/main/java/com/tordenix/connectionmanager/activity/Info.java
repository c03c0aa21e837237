/*
 * Shows the info texts from an XML file as an expandable list, with an intro line above it.
 * onCreate reads the file named by Utils.getTextsFileName and parses it into a DOM. It then
 * flattens each "item" element whose show_item is "1" into a map of its fields. Before the first
 * shown item of each of three position-based groups, it inserts a header map holding only
 * KEY_TYPE. The resulting flat list goes to ExpandableListAdapter, and an expand listener
 * collapses the other entries. onStart and onStop report the screen to EasyTracker.
 */
package com.tordenix.connectionmanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.tordenix.connectionmanager.Adapters.ExpandableListAdapter;
import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.R;
import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.Utils.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Info extends Activity 
{
    ExpandableListAdapter adapter;
    ExpandableListView list;
    /**
     * Flat, ordered list that mixes header maps, which carry only KEY_TYPE, with item maps; each
     * header comes right before the items of its group.
     */
    ArrayList<HashMap<String, String>> items;
    
    // XML node keys
    public static final String KEY_TYPE = "type";
    public static final String KEY_INFO = "item"; // parent node
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESC = "short_description";
    public static final String KEY_FULL = "fulltext";
    public static final String KEY_RESOURCES = "resources";
    public static final String KEY_PHONE = "number";
    public static final String KEY_MESSAGE = "sms";
    public static final String KEY_SHOW_BUTTON = "show_button";
    public static final String KEY_BUTTON_FUNCTION = "button_function";
    public static final String KEY_SHOW_ITEM = "show_item";
    public static final String KEY_PLAN_INTRO = "rate_plan_intro";
    public static final String KEY_GROUP1 = "rate_plan_group1";
    public static final String KEY_GROUP2 = "rate_plan_group2";
    public static final String KEY_GROUP3 = "rate_plan_group3";  
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
                
        items = new ArrayList<HashMap<String, String>>();
        
        XMLParser parser = new XMLParser();
        
        // If reading the file throws, xml keeps this initial value and the error is only printed;
        // the list is built only when doc is not null.
        String xml = "";
		try {
			LogHelper.d(this, "Read info from: " + Utils.getTextsFileName(this), 1);
			xml = Utils.readFileAsString(Utils.getTextsFileName(this));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        Document doc = parser.getDomElement(xml); // getting DOM element
        
        TextView plan_intro = (TextView) findViewById(R.id.rate_plan_intro);
        // When the Model resources have no KEY_PLAN_INTRO entry, this is null and the bundled
        // string resource is used instead.
        String intro = (String) Model.getResources(this).get(KEY_PLAN_INTRO);
        if (intro == null)
        {
        	intro = getResources().getString(R.string.rate_plan_intro);
        }
        plan_intro.setText(intro);
        
        if (doc != null)
        {
        	int currentType = 0;
        	
        	NodeList nl = doc.getElementsByTagName(KEY_INFO);
	        
	        for (int i = 0; i < nl.getLength(); i++) 
	        {
	            HashMap<String, String> map = new HashMap<String, String>();
	            Element e = (Element) nl.item(i);
	            String showItem = parser.getValue(e, KEY_SHOW_ITEM);
	            if ("1".equals(showItem))
	            {
	            	// The group is chosen by the element's position among all "item" nodes, hidden
	            	// ones included. Positions 0 to 2 give 1, 3 to 5 give 2, and 6 or more give 3;
	            	// for example, i = 4 gives 2.
	            	Integer type = (i < 3) ? 1 : (i < 6) ? 2 : 3; 
	            			
	            	
	            	// Since currentType starts at 0 and type never decreases as i grows, each
	            	// group gets exactly one header, placed before its first shown item. For
	            	// example, shown items at i = 0, 2 and 4 give header 1, item 0, item 2, header
	            	// 2, item 4.
	            	if (currentType != type)
	            	{
	            		HashMap<String, String> newType = new HashMap<String, String>();
	            		newType.put(KEY_TYPE, type.toString());
	            		currentType = type;
	            		items.add(newType);
	            	}
	            	
		            /*  Adding all xml's values in HashMap                         
		             *  XML value takes the key KEY_TITLE, KEY_DESC and so on     */
		            map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
		            map.put(KEY_DESC, parser.getValue(e, KEY_DESC));
		            map.put(KEY_FULL, parser.getValue(e, KEY_FULL));
		            map.put(KEY_PHONE, parser.getValue(e, KEY_PHONE));
		            map.put(KEY_MESSAGE, parser.getValue(e, KEY_MESSAGE));
		            map.put(KEY_SHOW_BUTTON, parser.getValue(e, KEY_SHOW_BUTTON));
		            map.put(KEY_BUTTON_FUNCTION, parser.getValue(e, KEY_BUTTON_FUNCTION));
		           
		            // The item is added only after its header, if any, so it follows that header
		            // in the list.
		            items.add(map);
	            }           
	        }	        
        }
        
        list = (ExpandableListView) findViewById(R.id.list);
        adapter = new ExpandableListAdapter(this, items);
        list.setAdapter(adapter);
        
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            	// The bound counts headers and items together; every position except the one just
            	// expanded is collapsed, so only that group stays open.
            	int len = items.size();
                for (int i = 0; i < len; i++) {
                    if (i != groupPosition) {
                        list.collapseGroup(i);
                    }
                }
            }
        });
    }
    
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Paired with activityStop in onStop, so EasyTracker sees when this screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}    
}
