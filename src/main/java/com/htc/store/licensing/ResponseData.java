/*
 * Holds the fields of a signed license and builds them from the three-line signed text: app id,
 * device id and a Base64-encoded JSON license. parse decodes the JSON and fills the time and
 * version fields. parseRaw runs the same structural checks but returns only the decoded JSON text.
 */
package com.htc.store.licensing;

import android.text.TextUtils;

import com.htc.store.licensing.util.Base64;
import com.htc.store.licensing.util.Base64DecoderException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * License data parsed from the server response.
 *
 */
public class ResponseData {
	private static final String TAG = "LicenseValidator";
	
    /**
     * Defaults stay in place when an instance is built empty, as verify and the callbacks do when
     * no data was parsed.
     */
    public String appId = "";
    public String deviceId = "";         
    public int latestVersion = 0;
    public String encodedLicense = "";
    public long issueTime = 0;
    public long expirationTime = 0;
    public boolean updateRequired = false;
   
    /**
     * Parse a response string into a ResponseData instance.
     * @param responseData The response string.
     * @return A ResponseData instance.
     * @throws IllegalArgumentException Thrown if response string is malformed.
     */
    static public ResponseData parse(String responseData) {
        String[] fields = responseData.split("\n");
        if(fields.length != 3) {
            throw new IllegalArgumentException("Wrong number of fields:" + fields.length);
        }
        String decLicense;
        try {        
        	// new String uses the platform default charset to turn the decoded bytes into JSON
        	// text.
        	decLicense = new String(Base64.decode(fields[2]));
		} catch (Base64DecoderException e) {
			throw new IllegalArgumentException("Wrong encoded licence data");
		}       
        
        ResponseData data = new ResponseData();
        data.appId = fields[0];
        data.deviceId = fields[1];
        // The field is kept still encoded so verify can cache it exactly as signed.
        data.encodedLicense = fields[2]; 
        try {
			JSONObject json = new JSONObject(decLicense);       
			// getLong throws if a time is missing, which surfaces as IllegalArgumentException. The
			// optional fields below fall back to 0 and false.
			data.issueTime = json.getLong("issueTime");
	        data.expirationTime = json.getLong("expirationTime");
	        
	        data.latestVersion = json.optInt("latestVersion");
	        data.updateRequired = json.optBoolean("updateRequired");
		} catch (JSONException e) {
			throw new IllegalArgumentException("Wrong licence data");
		}
                
        return data;
    }    
    
	@Override
	public String toString() {
		 // The device id is masked and encodedLicense left out, so the result can be logged.
		 return  TextUtils.join("|", new Object[] {
				 appId,
				 "xxxxx", // device id is masked
				 latestVersion,
				 issueTime,
				 expirationTime,
				 updateRequired,				 
		});
	}
	
	/**
	 * Returns the decoded license text without parsing it as JSON, so invalid JSON still passes
	 * here.
	 */
	public static String parseRaw(String responseData) {
        String[] fields = responseData.split("\n");
        if(fields.length != 3) {
            throw new IllegalArgumentException("Wrong number of fields:" + fields.length);
        }
        String decLicense;
        try {        
        	decLicense = new String(Base64.decode(fields[2]));
		} catch (Base64DecoderException e) {
			throw new IllegalArgumentException("Wrong encoded licence data");
		}

        return decLicense;
	}
}
