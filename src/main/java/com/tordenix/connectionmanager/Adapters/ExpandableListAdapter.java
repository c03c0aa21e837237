/*
 * Backs an expandable rate-plan list built from the same map format. Maps with a "type" key are
 * section headers with no children. Every other map is a plan row with exactly one child, which
 * shows the plan's full text and an optional SMS or call button. Group labels come from
 * Model.getResources, falling back to string resources. Child and group views read their fields
 * directly from the group map at the given position.
 */
package com.tordenix.connectionmanager.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tordenix.connectionmanager.Listener.CallListener;
import com.tordenix.connectionmanager.Listener.SendSMSListener;
import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private String group1,group2,group3;

    public ExpandableListAdapter(Context context, ArrayList<HashMap<String, String>> groups) {
		super();
		this.context = context;
		this.groups = groups;
    	group1=Model.getResources(context).get("rate_plan_group1");
    	group1= (group1!=null)?group1:context.getResources().getString(R.string.rate_plan_group1);
    	group2=Model.getResources(context).get("rate_plan_group2");
    	group2= (group2!=null)?group2:context.getResources().getString(R.string.rate_plan_group2);
    	group3=Model.getResources(context).get("rate_plan_group3");
    	group3= (group3!=null)?group3:context.getResources().getString(R.string.rate_plan_group3);
	}

	/**
	 * Skips a map equal to one already in the list. HashMap equality compares entries, so a
	 * separate map with identical keys and values counts as a duplicate. Observers are not
	 * notified here.
	 */
	public void addItem(HashMap<String, String> group) {
        if (!groups.contains(group)) {
            groups.add(group);
        }
    }

    /**
     * Each plan has a single child whose data is the plan map itself, so childPosition is ignored.
     */
    public Object getChild(int groupPosition, int childPosition)  {
        return groups.get(groupPosition);
    }

    public long getChildId(int groupPosition, int childPosition)  {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Map<String, String> group = (Map<String, String>)getGroup(groupPosition);
        View vi=convertView;
		if (vi == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    vi = inflater.inflate(R.layout.info_full_description, null);
		}

        TextView text = (TextView) vi.findViewById(R.id.message);
        // Stored texts carry line breaks as the two characters backslash and n, and these are
        // turned into real newlines before display.
        text.setText(group.get("fulltext").replace("\\n", "\n"));
            
        Button button = (Button) vi.findViewById(R.id.send_sms);
        // Visibility, listener and label are set on every bind because a recycled view may still
        // carry the previous plan's button state.
        if("1".equals(group.get("show_button"))){
        	button.setVisibility(Button.VISIBLE);
        	// Any button_function other than "sms", including a missing one, wires the button to
        	// call the plan's number.
        	if("sms".equals(group.get("button_function"))){
        		button.setOnClickListener(new SendSMSListener(context, group.get("number"), group.get("sms")));
        		button.setText(R.string.send_sms);
        	}else{
        		button.setOnClickListener(new CallListener(context, group.get("number")));
        		button.setText(R.string.call);
        	}
        }else
        	button.setVisibility(Button.GONE);
        
        return vi;
    }

    public int getChildrenCount(int groupPosition) {
		// Headers have zero children, so they cannot expand, and every other entry has one.
		return (groups.get(groupPosition).containsKey("type")?0:1);
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Inflates a new row on every call rather than reusing convertView, so header and plan layouts
     * are never mixed up.
     */
    public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Map<String, String> group = (Map<String, String>)getGroup(groupPosition);      
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row=null;
        if(group.containsKey("type")){
        	row = inf.inflate(R.layout.info_list_title, null);
            TextView title = (TextView)row.findViewById(R.id.title);
            String groupTitle = group.get("type");
            // "1" and "2" select the first two labels, and any other type value shows group3.
            if("1".equals(groupTitle)){
               	title.setText(group1);
               }else if("2".equals(groupTitle)){
               	title.setText(group2);
               }else{
               	title.setText(group3);
               }
        }else{
        	row = inf.inflate(R.layout.list_row, null);
	        TextView title = (TextView)row.findViewById(R.id.title);
	        TextView desc = (TextView)row.findViewById(R.id.desc);
	              
	        title.setText(group.get("title"));
	        desc.setText(group.get("short_description"));
        }
        return row;
    }

    public boolean hasStableIds() {
        return true;
    }
    
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private Context context;
    private ArrayList<HashMap<String, String>> groups;

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Uses the same header/row split as getChildrenCount: 0 for maps with "type" and 1 otherwise.
	 */
	public int getItemViewType(int position) {
		return groups.get(position).containsKey("type") ? 0 : 1;
	}
}
