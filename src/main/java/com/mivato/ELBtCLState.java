/*
 * Adds red, green and blue channels to the bright and flicker-time state inherited through
 * ELBtWLState, and serializes all of them as one JSON object.
 */
package com.mivato;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ELBtCLState extends ELBtWLState {
	private int red = 0;
	private int green = 0;
	private int blue = 0;

	ELBtCLState(int red, int green, int blue, int bright, int flickerTime) {
		super(bright, flickerTime);
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	int getRed() {
		return red;
	}

	void setRed(int red) {
		this.red = red;
	}

	int getGreen() {
		return green;
	}

	void setGreen(int green) {
		this.green = green;
	}

	int getBlue() {
		return blue;
	}

	void setBlue(int blue) {
		this.blue = blue;
	}

	/**
	 * Builds a new object on each call. For example, 255, 0, 0 with bright 80 gives color
	 * [255,0,0], br 80, and f set to the inherited flickerTime. On a JSONException the partly
	 * filled object is still returned.
	 */
	@Override
    public JSONObject getDevStateJson() {
    	JSONObject mJSONObject = new JSONObject();
    	JSONArray mJSONArray = new JSONArray();
    	mJSONArray.put(red);
    	mJSONArray.put(green);
    	mJSONArray.put(blue);
    	try {
			mJSONObject.put("color", mJSONArray);
			mJSONObject.put("f", flickerTime);
			mJSONObject.put("br", bright);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJSONObject;
	}
}
