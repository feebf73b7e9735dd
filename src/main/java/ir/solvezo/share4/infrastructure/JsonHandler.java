/*
 * Converts a list of string maps to JSON array text and back, optionally wrapped in an encoding:
 * the encrypted path turns JSON into UTF-8 Base64, runs the inherited encrypt and hex-encodes the
 * result, and the decrypt path undoes those steps in reverse. Public entry points store their
 * input in JsonObj or JsonInput, and private workers read it from there, so an instance holds
 * state between calls. Failures are not thrown; they return an empty string or empty list and
 * leave the message in Error.
 */
package ir.solvezo.share4.infrastructure;

import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHandler extends MCrypt {
	private String JsonInput = "";
	/**
	 * Holds the last exception message and is never cleared on success, so it may describe an
	 * earlier call.
	 */
	public String Error = "";
	private List<Map<String,String>> JsonObj = new ArrayList<Map<String,String>>(); 
	
	public String ToJSON(List<Map<String,String>> jsonInput){
		JsonObj = jsonInput;
		return ToJSON();
	}
	
	public String ToJSONEncrypted(List<Map<String,String>> jsonInput){
		JsonObj = jsonInput;
		EncryptInput(ToJSON());
		return JsonInput;
	}
	
	public List<Map<String,String>> ParseJSON(String jsonInput){
		JsonInput = jsonInput;
		return ParseJSON();
	}
	
	public List<Map<String,String>> ParseJSONEncrypted(String jsonEncryptInput){
		DecryptInput(jsonEncryptInput);
		return ParseJSON();
	}
	
	private List<Map<String,String>> ParseJSON(){
		List<Map<String,String>> ResList = new ArrayList<Map<String,String>>(); 
		try{
	    	try{
	    		if(JsonInput != ""){
					JSONArray array = new JSONArray(JsonInput);
					// Each value is read with optString, so numbers and nested objects come back
					// as strings; text that is not a JSON array of objects throws, sets Error, and
					// yields an empty list.
					for (int i = 0 ; i < array.length(); i++){
	                    JSONObject reader = array.getJSONObject(i);
	                    Map<String,String> AnObject = new HashMap<String,String>();
	                    Iterator<String> keys = reader.keys();
	                    while(keys.hasNext()) {
	                        String key = keys.next();
	                        String value = reader.optString(key);
	                        AnObject.put(key,value);
	                    }
	                    ResList.add(AnObject);
					}			
					return ResList;
	    		}
	    	}catch(Exception e){
		    	this.Error = e.getMessage();	    		
	    	}
		}catch(Throwable t){}
		return ResList;
	}
	
	private String ToJSON(){
		String ResStr = "";
		try{
	    	try{
	    		// An empty list yields "" rather than "[]".
	    		if(JsonObj.size() > 0){
					JSONArray array = new JSONArray();
					for (int i = 0 ; i < JsonObj.size(); i++){
	                    Map<String,String> AnObject = JsonObj.get(i);
	                    JSONObject reader = new JSONObject();
	                    for(Map.Entry<String,String> entry:AnObject.entrySet()) { 
	                    	// In org.json, put with a null value removes the key, so null map
	                    	// values are left out of the output.
	                    	reader.put(entry.getKey(),entry.getValue());
	                    }
	                    array.put(reader);
					}			
					return array.toString();
	    		}
	    	}catch(Exception e){
		    	this.Error = e.getMessage();	    		
	    	}
		}catch(Throwable t){}
		return ResStr;
	}

	private void DecryptInput(String EncryptedString){
		try{
			byte[] enc = decrypt(EncryptedString);
			// The decrypted bytes are treated as Base64 text of UTF-8 JSON, the reverse of
			// EncryptInput.
			byte[] data = Base64.decode(new String(enc),Base64.DEFAULT);
			this.JsonInput = new String(data, "UTF-8");
		}catch(Exception e){
			this.JsonInput = "";
			this.Error = e.getMessage();
		}
	}
	
	private void EncryptInput(String NormalString){
		try{
			String base64 = Base64.encodeToString(NormalString.getBytes("UTF-8"),Base64.DEFAULT);
			// The result placed in JsonInput is the hex form of the encrypted Base64 text, which
			// ToJSONEncrypted returns.
			this.JsonInput = MCrypt.bytesToHex(encrypt(base64));
		}catch(Exception e){
			this.JsonInput = "";
			this.Error = e.getMessage();	
		}
	}
	
}
