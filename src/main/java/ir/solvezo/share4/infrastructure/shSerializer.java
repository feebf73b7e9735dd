/*
 * Turns a list of strings into one comma-joined string and back, and encodes strings as UTF-8
 * Base64. Items are not escaped, so ["a","b,c"] serializes to "a,b,c" and comes back as three
 * items. An empty list becomes "", which deserializes to one empty item.
 */
package ir.solvezo.share4.infrastructure;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class shSerializer {
	 
	public static String Serialize(List<String> inputList){
	   String[] strarray = new String[inputList.size()];
	   inputList.toArray(strarray);
	   return strJoin(strarray,",");
	}
	
	public static List<String> DeSerialize(String inputStr){
		// The -1 limit keeps trailing empty items: "a," gives ["a",""].
		String[] array = inputStr.split("\\,",-1);				
		// Arrays.asList is fixed-size, so adding to or removing from the result throws
		// UnsupportedOperationException.
		return Arrays.asList(array);
	}
	
	public static String strJoin(String[] aArr, String sSep) {
		StringBuilder sbStr = new StringBuilder();
		for (int i = 0, il = aArr.length; i < il; i++) {
			if (i > 0)
				sbStr.append(sSep);
			sbStr.append(aArr[i]);
		}
		return sbStr.toString();
	}
	
	public static String Base64_Encode(String input){
		String OutStr = "";
		try {
			// Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline.
			OutStr = Base64.encodeToString(input.getBytes("UTF-8"),Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			
		}
		return OutStr;
	}
	
	public static String Base64_Decode(String input){
		byte[] data = Base64.decode(input,Base64.DEFAULT);
		String OutStr = "";
		try {
			OutStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		return OutStr;
	}
	
}
