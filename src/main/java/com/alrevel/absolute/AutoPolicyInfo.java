/*
 * Wraps a policy lookup JSON response and reads groups of fields out of it as string arrays. The
 * constructor parses vehicles only when the response's message is the JSON null. It then keeps the
 * "vehicle" entry either as an array or, when that entry is a single object, as that object.
 * getVehicleCount and getVehicleInfo rely on that split. The other getters read flat top-level
 * keys with optString, so any missing key comes back as "".
 */
package com.alrevel.absolute;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoPolicyInfo {
    // NOTE: Assumes JSON data is valid and error messages should be brewed elsewhere.

    JSONObject response = null;
    JSONObject vehiclesObject, vehicle;
    JSONArray vehicles;

    AutoPolicyInfo(JSONObject jo){

        response = jo;

        // vehicle is Object when single and array when Array
        if("null".equals(response.optString("message"))){
            vehiclesObject = response.optJSONObject("vehicles");
            vehicles = vehiclesObject.optJSONArray("vehicle");
            if(vehicles==null){
                vehicle = vehiclesObject.optJSONObject("vehicle");
            }
        }
    }

    // return any error message
    String getMessage(){
        return response.optString("message");
    }

    int getVehicleCount(){
        // Returns 1 whenever vehicles is null, which covers the single-object case.
        if(vehicles==null){
            return 1;
        }
        return vehicles.length();
    }

    // pack up common policy items
    String[] getPolicyInfo(){
        // Callers index this array by position, from 0 for the policy number to 9 for the paid-to
        // date.
        String[] info = new String[] {
                response.optString("policynumber"),
                response.optString("firstname"),
                response.optString("lastname"),
                response.optString("address"),
                response.optString("city"),
                response.optString("state"),
                response.optString("zip"),
                response.optString("effectivedate"),
                response.optString("expirationdate"),
                response.optString("paidtodate")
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
            // vehno indexes the array and is ignored for a single object. Each call overwrites
            // vehicle, so for example getVehicleInfo(1) on a three-element array leaves the second
            // element stored.
            vehicle = vehicles.optJSONObject(vehno);
        }

        info[0] = vehicle.optString("year");
        info[1] = vehicle.optString("make");
        info[2] = vehicle.optString("model");
        info[3] = vehicle.optString("vin");

        return info;
    }

    String[] getAgentInfo(){
        // The positions run from 0 for the agent's name to 7 for the agent's URL.
        String[] info = new String[] {
                response.optString("agent_name"),
                response.optString("agent_address"),
                response.optString("agent_city"),
                response.optString("agent_state"),
                response.optString("agent_zip"),
                response.optString("agent_phone"),
                response.optString("agent_fax"),
                response.optString("agent_url")
        };
        return info;
    }

    String[] getEbillingInfo(){
        // The positions are email, enrollment flag, verification flag and status, in that order.
        String[] info = new String[] {
                response.optString("email"),
                response.optString("ebilling_enrolled"),
                response.optString("email_verified"),
                response.optString("ebilling_status")
        };
        return info;
    }
}
