/*
 * Wraps a parsed ID-card reply and exposes policy, vehicle and agent fields as fixed-size string
 * arrays. The constructor reads the vehicle list only when the message is JSON null. vehicle_names
 * may be an array or a single object, and the count and lookup methods handle both shapes.
 */
package com.alrevel.absolute;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDCard {
    JSONObject response = null;
    JSONObject vehiclesObject;
    JSONArray vehicles;
    JSONObject vehicle;

    IDCard(JSONObject data){
        response = data;
        // When the message is not JSON null, vehicles and vehicle stay null, and getVehicleCount
        // still returns 1.
        if (response.optString("message").equals("null")) {
            vehiclesObject = response.optJSONObject("vehicles");

            // do we have multiple vehicles
            vehicles = vehiclesObject.optJSONArray("vehicle_names");
            vehicle = null;

            if (vehicles == null){
                vehicle = vehiclesObject.optJSONObject("vehicle_names");
            }
        }
    }
    
    String getMessage() {
    	return response.optString("message");
    }
    
    /**
     * A single-object vehicle_names counts as 1. An array of 3 counts as 3.
     */
    int getVehicleCount() {
    	if (vehicles == null)
    		return 1;
    	else
    		return vehicles.length();
    }
    
    /**
     * Index order: 0 policy number, 1–2 first and last name, 3–6 address/city/state/zip, 7
     * effective date, 8 expiration date, 9 paid-to date. Missing keys give empty strings.
     */
    String[] getPolicyInfo() {
        String[] s = new String[10];

        s[0] = response.optString("policynumber");
        s[1] = response.optString("firstname");
        s[2] = response.optString("lastname");
        s[3] = response.optString("address");
        s[4] = response.optString("city");
        s[5] = response.optString("state");
        s[6] = response.optString("zip");
        s[7] = response.optString("effectivedate");
        s[8] = response.optString("expirationdate");
        s[9] = response.optString("paidtodate");

        return s;
    }
    
    String[] getVehicleInfo(int i) {
        String[] s = new String[4];

        // With an array, element i replaces the stored vehicle. With a single object, i is ignored
        // and that object is returned for every index.
        if (vehicles != null) {
            vehicle = vehicles.optJSONObject(i);
        }
        s[0] = vehicle.optString("year");
        s[1] = vehicle.optString("make");
        s[2] = vehicle.optString("model");
        s[3] = vehicle.optString("vin");

        return s;
    }
    
    /**
     * Index order: 0 name, 1–4 address/city/state/zip, 5 phone, 6 fax, 7 URL.
     */
    String[] getAgentInfo() {
        String[] s = new String[8];

        s[0] = response.optString("agent_name");
        s[1] = response.optString("agent_address");
        s[2] = response.optString("agent_city");
        s[3] = response.optString("agent_state");
        s[4] = response.optString("agent_zip");
        s[5] = response.optString("agent_phone");
        s[6] = response.optString("agent_fax");
        s[7] = response.optString("agent_url");

        return s;
    }
}
