/*
 * Turns a list of string maps into rate-plan list rows: a map with a "type" key becomes a group
 * title, and any other map becomes a row showing its title and short description. The group titles
 * are resolved once in the constructor. They prefer the texts parsed by Model.getResources and
 * fall back to the app's string resources. Two view types keep each recycled view matched to the
 * layout it was inflated with.
 */
package com.tordenix.connectionmanager.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.R;
import com.tordenix.connectionmanager.Utils.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangePlanAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so every construction replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    private String group1,group2,group3;
	
    public ChangePlanAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
    	inflater = (LayoutInflater)activity.
    			getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
    	// Model.getResources returns null for a tag absent from the texts file, which selects the
    	// bundled string resource instead.
    	group1=Model.getResources(activity).get("rate_plan_group1");
    	group1= (group1!=null)?group1:activity.getResources().getString(R.string.rate_plan_group1);
    	group2=Model.getResources(activity).get("rate_plan_group2");
    	group2= (group2!=null)?group2:activity.getResources().getString(R.string.rate_plan_group2);
    	group3=Model.getResources(activity).get("rate_plan_group3");
    	group3= (group3!=null)?group3:activity.getResources().getString(R.string.rate_plan_group3);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the map stored at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
       
    @Override
    public int getViewTypeCount() {
    	LogHelper.d(activity, "!!!!!!!!!!!!! count", 1);
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers return 0 and plain rows return 1. The framework hands getView only a convertView
        // of the same type, so getView can reuse it without checking its layout.
        return data.get(position).containsKey("type") ? 0 : 1;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
    	LogHelper.d(activity, "!!!!!1!!!!!!! count", 1);

        if(data.get(position).containsKey("type")){
        	if(convertView==null)
        		vi = inflater.inflate(R.layout.info_list_title, null);
            TextView title = (TextView)vi.findViewById(R.id.title);
            String groupTitle = data.get(position).get("type");
            // Type "1" maps to group1 and "2" to group2. Any other value shows group3's title, so
            // a type of "7" shows group3.
            if("1".equals(groupTitle)){
            	title.setText(group1);
            }else if("2".equals(groupTitle)){
            	title.setText(group2);
            }else{
            	title.setText(group3);
            }
        }else{
        	if(convertView==null)
        		vi = inflater.inflate(R.layout.list_row, null);

	        TextView title = (TextView)vi.findViewById(R.id.title);
	        TextView desc = (TextView)vi.findViewById(R.id.desc);
	 
	        HashMap<String, String> mData = new HashMap<String, String>();
	        mData = data.get(position);
	              
	        title.setText(mData.get("title"));
	        desc.setText(mData.get("short_description"));
        }
        return vi;
    }
}
