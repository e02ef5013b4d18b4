/*
 * Carries screen state through Java serialization, so every field is a primitive, a String or a
 * Boolean. The JSON object is converted to and from text in its accessors, so each getMstData call
 * parses a fresh JSONObject.
 */
package com.pelvavio.rainbow.topg.com.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Saved state of ReadDetailSherlockFragmentActivity ("save_data"). JSONObject is not
 * Serializable, so mstData is kept as its JSON text.
 */
public class ReadDetailSerializable implements Serializable {

	/**
	 * A fixed id keeps instances written earlier readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private boolean mstDataChange;
	private String mstData;
	private String myPhotoState;
	private String oppPhotoState;
	private String oppPhotoUrl;
	/**
	 * Boxed so that "unknown" survives serialization as null. The primitive flags default to false
	 * instead.
	 */
	private Boolean oppAuth;
	private boolean oppForeverStop;

	public boolean isMstDataChange() {
		return mstDataChange;
	}

	public void setMstDataChange(boolean mstDataChange) {
		this.mstDataChange = mstDataChange;
	}

	/** null if none was saved */
	public JSONObject getMstData() throws JSONException {
		// Edits to the returned object are not kept; call setMstData again to store them.
		// JSONException comes only from stored text that is not a JSON object.
		return mstData == null ? null : new JSONObject(mstData);
	}

	public void setMstData(JSONObject mstData) {
		this.mstData = mstData == null ? null : mstData.toString();
	}

	public String getMyPhotoState() {
		return myPhotoState;
	}

	public void setMyPhotoState(String myPhotoState) {
		this.myPhotoState = myPhotoState;
	}

	public String getOppPhotoState() {
		return oppPhotoState;
	}

	public void setOppPhotoState(String oppPhotoState) {
		this.oppPhotoState = oppPhotoState;
	}

	public String getOppPhotoUrl() {
		return oppPhotoUrl;
	}

	public void setOppPhotoUrl(String oppPhotoUrl) {
		this.oppPhotoUrl = oppPhotoUrl;
	}

	/** null: not known yet */
	public Boolean isOppAuth() {
		return oppAuth;
	}

	public void setOppAuth(Boolean oppAuth) {
		this.oppAuth = oppAuth;
	}

	public boolean isOppForeverStop() {
		return oppForeverStop;
	}

	public void setOppForeverStop(boolean oppForeverStop) {
		this.oppForeverStop = oppForeverStop;
	}
}
