package com.alrevel.absolute;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoPolicyInfo {
    // NOTE: Assumes JSON data is valid and error messages should be brewed elsewhere.

    JSONObject stuff = null;
    JSONObject moreStuff, vehicle;
    JSONArray vehicles;

    AutoPolicyInfo(JSONObject jo){

        stuff = jo;

        // vehicle is Object when single and array when Array
        if("null".equals(stuff.optString("message"))){
            moreStuff = stuff.optJSONObject("vehicles");
            vehicles = moreStuff.optJSONArray("vehicle");
            if(vehicles==null){
                vehicle = moreStuff.optJSONObject("vehicle");
            }
        }
    }

    // return any error message
    String getMessage(){
        return stuff.optString("message");
    }

    int getVehicleCount(){
        if(vehicles==null){
            return 1;
        }
        return vehicles.length();
    }

    // pack up common policy items
    String[] getPolicyInfo(){
        String[] info = new String[] {
                stuff.optString("policynumber"),
                stuff.optString("firstname"),
                stuff.optString("lastname"),
                stuff.optString("address"),
                stuff.optString("city"),
                stuff.optString("state"),
                stuff.optString("zip"),
                stuff.optString("effectivedate"),
                stuff.optString("expirationdate"),
                stuff.optString("paidtodate")
        };
        return info;
    }

    String[] getVehicleInfo(int vehno){
        String[] info = new String[] {
                null,
                null,
                null,
                null
        };

        // a single vehicle is already held in 'vehicle'
        if(vehicles != null){
            vehicle = vehicles.optJSONObject(vehno);
        }

        info[0] = vehicle.optString("year");
        info[1] = vehicle.optString("make");
        info[2] = vehicle.optString("model");
        info[3] = vehicle.optString("vin");

        return info;
    }

    String[] getAgentInfo(){
        String[] info = new String[] {
                stuff.optString("agent_name"),
                stuff.optString("agent_address"),
                stuff.optString("agent_city"),
                stuff.optString("agent_state"),
                stuff.optString("agent_zip"),
                stuff.optString("agent_phone"),
                stuff.optString("agent_fax"),
                stuff.optString("agent_url")
        };
        return info;
    }

    String[] getEbillingInfo(){
        String[] info = new String[] {
                stuff.optString("email"),
                stuff.optString("ebilling_enrolled"),
                stuff.optString("email_verified"),
                stuff.optString("ebilling_status")
        };
        return info;
    }
}
