/*
 * Stores named string values as separate files in a Config folder under external storage, one file
 * per name. Each name is mapped to a file name by Base64-encoding its UTF-8 bytes, and both reads
 * and writes go through that mapping. The helper methods convert dates and booleans to and from
 * the stored text, treating "" as absent.
 */
package ir.solvezo.share4.infrastructure;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigManager
{
	private String FolderPath="";
	public String FolderName="";
	public ConfigManager(String _FolderName) 
	{
		this.FolderName = _FolderName;
		File dir = 
				new File(Environment.getExternalStorageDirectory() + "/" + FolderName +"/Config/");
		// The folder is created if it is missing. FolderPath then holds its absolute path for all
		// later reads and writes.
		if (!dir.exists() || !dir.isDirectory())
		{
			dir.mkdirs();
		}
		FolderPath=dir.getAbsolutePath();
	}
	
	private void CreateFileIFNotExist(File file)
	{
		try 
		{
			if(!file.exists())
			{
				file.createNewFile();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	public String GetObject(String ObjectName) 
	{
		// Reading a name that was never set creates an empty file and returns "".
		return readFileAsString(GetBase64(ObjectName));
	}
	
	public void SetObject(String _ObjectName,String ObjectValue) 
	{
		writeStringAsFile(ObjectValue,GetBase64( _ObjectName));
	}

	private String GetBase64(String InputStr) 
	{
		byte[] data=null;
		try {
			data = InputStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) 
		{
			
			e.printStackTrace();
		}
		// For example, name "a" becomes "YQ==.sah". Newlines that Base64.DEFAULT inserts are
		// removed, and '/' becomes '_', so the result stays a single path segment.
		String ObjectNamebase64 = Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\\\n", "").replace('/', '_');
		return ObjectNamebase64+".sah";
	}
	
	private void writeStringAsFile(final String fileContents, final String fileName) 
	  {
		File file = new File(this.FolderPath,fileName);
		CreateFileIFNotExist(file);
	    try 
	    {
	      FileWriter out = new FileWriter(file);
	      out.write(fileContents);
	      out.close();
	    } catch (IOException e) 
	    {
			e.printStackTrace();
	    }
	  }
	private String readFileAsString(String fileName) 
	  {
		File file = new File(this.FolderPath,fileName);
		CreateFileIFNotExist(file);
	    StringBuilder stringBuilder = new StringBuilder();
	    String line;
	    BufferedReader in;
		try 
		{
			in = new BufferedReader(new FileReader(file));
		    // Lines are joined without separators, so a stored multi-line value comes back as one
		    // line.
		    while ((line = in.readLine()) != null)
		    {
		    	stringBuilder.append(line);
		    }
		    in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return stringBuilder.toString();
	  }
	
	public Date Convert2Date(String input)
	{
		Date Result;
		
		// An empty or unparsable dd-MM-yyyy string yields the current date rather than null.
		if(!input.equals(""))
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			
			try 
			{
				Result = sdf.parse(input);
			} catch (ParseException e) 
			{
				e.printStackTrace();
				Result = new Date();
			}
		}
		else
		{
			Result = new Date();
		}
		
		return Result;
	}
	public String Convert2String(Date input)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		String strDate = sdf.format(input);
		return strDate;
	}
	public boolean Convert2Boolean(String input ,boolean defaultValue)
	{
		boolean Result = defaultValue;
		// An empty string returns the default. Any other text goes through Boolean.parseBoolean,
		// so only "true" in any letter case gives true.
		if(!input.equals(""))
		{
			Result = Boolean.parseBoolean(input);
		}
		return Result;
	}
	public String Convert2String(boolean input)
	{
		String Result = "false";
		if(input)
		{
			Result="true";
		}
		return Result;
	}
	public String Convert2String(String input)
	{
		return input;
	}
}
