/*
 * Wraps one account's JSON web-service reply and reads policy details from it. The constructor
 * checks the reply's message and then finds the policy data, which is either an array or a single
 * object under policies.policy. The getters choose a policy by index or by policy number. Each
 * getter writes its choice into the shared policy field and then reads from that field.
 */
package com.alrevel.absolute;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountInfo {
	JSONObject response = null;
	JSONObject policiesObject, policy;
	JSONArray policies;
	private String strMessage = "null";
	
	AccountInfo(JSONObject response){
		this.response = response;
		// Parsing continues only when message reads as the text "null". Any other message leaves
		// the policy fields unset, and getMessage returns that message.
		if(!this.response.optString("message").equals("null")) return;
		else if(!this.response.optString("policies").equals("null")){
			policiesObject = this.response.optJSONObject("policies");
			policies = policiesObject.optJSONArray("policy");
			if(policies == null) {
				policy = policiesObject.optJSONObject("policy");
			}
		} else strMessage= "Policy type error";
	}
	
	String getMessage(){
		if(strMessage.equals("null")) return response.optString("message");
		else return strMessage;
	}
	/**
	 * Returns the number of policies linked to the account
	 * @return int - Number of policies
	 */
	int getPolicyCount(){
		// When there is no array, the reply held at most one policy object, so the count is 1.
		if(policies == null) return 1;
		else return policies.length();
	}
	/**
	 * Returns the policy number associated with the selected policy
	 * @param index - Integer value of the selected policy
	 * @return String - policy number
	 */
	String getPolicyNum(int index){
		// With an array, the entry at index replaces the shared policy field. With a single
		// object, index is ignored.
		if(policies != null) policy = policies.optJSONObject(index);
		return policy.optString("policy_number");
	}
	String getPolicyType(int index){
		if(policies != null) policy = policies.optJSONObject(index);
		return policy.optString("company");
	}
	
	String[] getPolicyInfo(String policyNum){
		String policy_number;
		// The loop stops at the first matching number. If nothing matches, policy is left at the
		// last array entry.
		if(policies != null){
			for(int i=0;i<policies.length();i++){
				policy = policies.optJSONObject(i);
				policy_number = policy.optString("policy_number");
				if(!policy_number.equals(policyNum)) continue;
				else	break;
			}
		}
		String nextpaymng = policy.optString("next_payment_date");
		String policyStatus = policy.optString("policystatus");
		String policyType = policy.optString("company");
		String nextpayamt = policy.optString("next_payment_amount");
		String ispaysure = policy.optString("surepay");
		String payment_available = policy.optString("is_ok_to_accept_payment");
		String iseBillActive = policy.optString("ebilling_enrolled");
		// Callers read the fields by position in this fixed order: next payment date, status,
		// company, amount, surepay, payment allowed, e-billing.
		String[] returnVal = {nextpaymng, policyStatus, policyType, nextpayamt, ispaysure, payment_available, iseBillActive};
		return returnVal;
	}
	
}
