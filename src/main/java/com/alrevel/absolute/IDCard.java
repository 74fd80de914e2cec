package com.alrevel.absolute;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDCard {
    JSONObject stuff = null;
    JSONObject moreStuff;
    JSONArray vehicles;
    JSONObject vehicle;

    IDCard(JSONObject data){
        stuff = data;
        if (stuff.optString("message").equals("null")) {
            moreStuff = stuff.optJSONObject("vehicles");

            // do we have multiple vehicles
            vehicles = moreStuff.optJSONArray("vehicle_names");
            vehicle = null;

            if (vehicles == null){
                vehicle = moreStuff.optJSONObject("vehicle_names");
            }
        }
    }
    
    String getMessage() {
    	return stuff.optString("message");
    }
    
    int getVehicleCount() {
    	if (vehicles == null)
    		return 1;
    	else
    		return vehicles.length();
    }
    
    String[] getPolicyInfo() {
        String[] s = new String[10];

        s[0] = stuff.optString("policynumber");
        s[1] = stuff.optString("firstname");
        s[2] = stuff.optString("lastname");
        s[3] = stuff.optString("address");
        s[4] = stuff.optString("city");
        s[5] = stuff.optString("state");
        s[6] = stuff.optString("zip");
        s[7] = stuff.optString("effectivedate");
        s[8] = stuff.optString("expirationdate");
        s[9] = stuff.optString("paidtodate");

        return s;
    }
    
    String[] getVehicleInfo(int i) {
        String[] s = new String[4];

        if (vehicles != null) {
            vehicle = vehicles.optJSONObject(i);
        }
        s[0] = vehicle.optString("year");
        s[1] = vehicle.optString("make");
        s[2] = vehicle.optString("model");
        s[3] = vehicle.optString("vin");

        return s;
    }
    
    String[] getAgentInfo() {
        String[] s = new String[8];

        s[0] = stuff.optString("agent_name");
        s[1] = stuff.optString("agent_address");
        s[2] = stuff.optString("agent_city");
        s[3] = stuff.optString("agent_state");
        s[4] = stuff.optString("agent_zip");
        s[5] = stuff.optString("agent_phone");
        s[6] = stuff.optString("agent_fax");
        s[7] = stuff.optString("agent_url");

        return s;
    }
}
