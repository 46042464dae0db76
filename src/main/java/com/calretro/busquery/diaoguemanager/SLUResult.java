package com.calretro.busquery.diaoguemanager;

import org.json.JSONObject;

// spoken language understanding result: the sentence, its intention and the agent's reply
public class SLUResult {
	private String inputSpeech = "";
	private String intentionId = "";
	private String speech = "";
	
	// a reply of the api.ai agent
	public void parsingSLUResult(String response) {
		// Fields absent from the reply become empty strings, but a missing metadata or fulfillment
		// object keeps the earlier value; a reply without a result object changes nothing.
		try {
			JSONObject result = new JSONObject(response).getJSONObject("result");
			inputSpeech = result.optString("resolvedQuery");
			JSONObject metadata = result.optJSONObject("metadata");
			if (metadata != null) {
				intentionId = metadata.optString("intentName");
			}
			JSONObject fulfillment = result.optJSONObject("fulfillment");
			if (fulfillment != null) {
				speech = fulfillment.optString("speech");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// a fixed intention (e.g. DefaultIntention)
	public void parsingSLUResult(String inputSpeech, String intentionId, String speech) {
		// Sets all three fields directly, with no agent reply involved.
		this.inputSpeech = inputSpeech;
		this.intentionId = intentionId;
		this.speech = speech;
	}
	
	public String getInputSpeech() {
		return inputSpeech;
	}
	
	public String getIntentionId() {
		return intentionId;
	}
	
	public String getSpeech() {
		return speech;
	}
}
