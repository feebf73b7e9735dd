/*
 * Decides at run time which ad an activity shows: nothing, a downloaded image on the given button,
 * or the Adad banner. exec starts a worker thread in which GetStates gathers app and device
 * details, sends them encoded by JsonHandler as the form field "info", and on HTTP 200 stores the
 * reply lines in ShowAdState, ImgURL and ImgLink. The worker then posts mUpdateResults to
 * mHandler, which reads those shared fields to set the button's visibility and the banner switch.
 * In state 1 it also starts a second thread that loads or caches the image, scales it to screen
 * width, and installs it with a click that opens ImgLink.
 */
package ir.solvezo.share4.infrastructure;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import ir.adad.Adad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class InitialAds {
	
	/**
	 * Shows the downloaded ad; downloadFile also overwrites its layout width and height to match
	 * the scaled bitmap.
	 */
	private ImageButton AdsImg;
	
	/*
	 * 0 => hide img
	 * 1 => show img
	 * 2 => show AdadBanner
	 */
	private int ShowAdState = 0;
	/**
	 * Set from the second reply line; downloadFile derives the cache file name from its last path
	 * segment.
	 */
	private String ImgURL = "";
	/**
	 * Set from the third reply line and parsed only when the button is clicked, so a later reply
	 * changes the link target.
	 */
	private String ImgLink = "";
	private Activity act;
	/**
	 * When false, mUpdateResults hides both ads whatever the server says, though exec still sends
	 * the request.
	 */
	private boolean IsActiveAds = true;
	
	public InitialAds(Activity Act, ImageButton adsImg,boolean ActiveAds){
		this.AdsImg = adsImg;
		this.act = Act;
		this.IsActiveAds = ActiveAds;
                
                // Applies the caller's flag to the banner at once; the server's answer in
                // mUpdateResults may later switch it off again.
                Adad.setDisabled(!this.IsActiveAds);
	}
	
	/**
	 * Each call starts a new thread and a new request; nothing stops two calls from running at
	 * once.
	 */
	public void exec(){
		Thread t = new Thread() {

		    public void run() {
		    	GetStates();
		    	// Posted only after GetStates returns, so the runnable sees this request's values;
		    	// if the request failed, the fields keep earlier values, which before any success
		    	// means state 0.
		    	mHandler.post(mUpdateResults);
		    }
		  };
		  t.start();	
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread running the constructor, so
	 * InitialAds must be built on a thread that has one, normally the UI thread.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
	    public void run() {
	    	if(IsActiveAds){
	    		// For a reply of "1", a URL and a link, the image is shown and the banner
	    		// disabled; a value outside 0 to 2 matches no case and leaves both views as they
	    		// were.
	    		switch(ShowAdState){
		    		case 0:
		    			AdsImg.setVisibility(View.INVISIBLE);
		    			Adad.setDisabled(true);
		    			break;
		    		case 1:
		    			AdsImg.setVisibility(View.VISIBLE);
		    			Adad.setDisabled(true);
		    			DownloadAndSetAdsImg();
		    			break;
		    		case 2:
		    			AdsImg.setVisibility(View.INVISIBLE);
		    			Adad.setDisabled(false);
		    			break;
		    	}
	    	}else{
	    		AdsImg.setVisibility(View.INVISIBLE);
    			Adad.setDisabled(true);
	    	}
	    }
	};
	
	/**
	 * Blocks on network I/O, so it runs only on exec's worker thread; any exception or error is
	 * swallowed by the outer catch and leaves the three fields untouched.
	 */
	private void GetStates(){
		try{
			String Info_Version = "";
			String Info_Package = "";
			String Info_Locale = Locale.getDefault().toString();
			try{
				PackageManager pm = this.act.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(this.act.getPackageName(), 0);
				Info_Version = pi.versionName;
				Info_Package = pi.packageName;
			}
			catch(Exception e){
				Log.e("CustomExceptionHandler", "Error", e);
			}
			
			String Info_PhoneModel = android.os.Build.MODEL;
			String Info_AndroidVersion = android.os.Build.VERSION.RELEASE;
			String Info_Board = android.os.Build.BOARD;
			String Info_Brand = android.os.Build.BRAND;
			String Info_Device = android.os.Build.DEVICE;
			String Info_Host = android.os.Build.HOST;
			String Info_ID = android.os.Build.ID;
			String Info_Model = android.os.Build.MODEL;
			String Info_Product = android.os.Build.PRODUCT;
			String Info_Type = android.os.Build.TYPE;
			
			int scrWidth = this.act.getWindowManager().getDefaultDisplay().getWidth();
			int scrHeight = this.act.getWindowManager().getDefaultDisplay().getHeight();
			
			JsonHandler jsonH = new JsonHandler();
			List<Map<String,String>> JsonObj = new ArrayList<Map<String,String>>();
			Map<String,String> ARecord = new HashMap<String,String>();
			
			// The single map becomes a one-element JSON array whose keys are these field names.
			ARecord.put("uniqeid", getUniquePsuedoID());
			ARecord.put("screenwidth", String.valueOf(scrWidth));
			ARecord.put("screenheight", String.valueOf(scrHeight));
			ARecord.put("locale",Info_Locale);
			ARecord.put("version",Info_Version);
			ARecord.put("package",Info_Package);
			ARecord.put("phonemodel",Info_PhoneModel);
			ARecord.put("androidversion",Info_AndroidVersion);
			ARecord.put("board",Info_Board);
			ARecord.put("brand",Info_Brand);
			ARecord.put("device",Info_Device);
			ARecord.put("host",Info_Host);
			ARecord.put("id",Info_ID);
			ARecord.put("model",Info_Model);
			ARecord.put("product",Info_Product);
			ARecord.put("type",Info_Type);
			JsonObj.add(ARecord);
			// Returns an empty string if encoding fails, and the request is still sent with that
			// empty value.
			String JsonStr = jsonH.ToJSONEncrypted(JsonObj);
			
			HttpClient client = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost( "http://adserver.example/services/ads/getads.php");
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("info", JsonStr));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));

			HttpResponse response = client.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			if ( statusCode == 200 ) {
			    HttpEntity entity = response.getEntity();
			    InputStream content = entity.getContent();
			    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			    String line;
			    List<String> AllResults = new ArrayList<String>(); 
			    while ((line = reader.readLine()) != null) {
			      AllResults.add(line);
			    }
			    if(AllResults.size() > 0)
			    	this.ShowAdState = Integer.valueOf(AllResults.get(0));
			    if(AllResults.size() > 1)
			    	this.ImgURL = AllResults.get(1);
			    if(AllResults.size() > 2)
			    	this.ImgLink = AllResults.get(2);
			}
		}catch(Throwable e){
			
		}
	}
	
	/**
	 * The download runs on its own thread and the result is applied through AdsImg.post on the UI
	 * thread; a null drawable leaves the button's previous image and click handler in place.
	 */
	private void DownloadAndSetAdsImg(){
		final Runnable runnable = new Runnable() {
		    public void run() {
		    	final Drawable imgDrawable = downloadFile(ImgURL);
		        AdsImg.post(new Runnable() {

		            @Override
		            public void run() {
		            	if(imgDrawable != null){
				        	AdsImg.setImageDrawable(imgDrawable);
				        	// set click to its link
				        	AdsImg.setOnClickListener(new View.OnClickListener() {
				                @Override
				                public void onClick(View v) {
				        	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ImgLink));
				        	        act.startActivity(browserIntent);
				                }
				            });
		            	}
		            }
		        });
		    }
		};
		
		new Thread(runnable).start();
	}
	
	/**
	 * Cache lookup by name: for ".../img/banner.png" the file is "banner" in the Ads folder under
	 * external storage, and "a.b.jpg" gives "a.b"; once that file exists it is decoded instead of
	 * downloaded, so a new image under the same name is never fetched.
	 */
	private Drawable downloadFile(String fileUrl) {

		Bitmap TempbmImg = null;
		String filename = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
		if (filename.lastIndexOf('.') != -1)
			filename = filename.substring(0, filename.lastIndexOf('.'));
		File storagePath = new File(Environment.getExternalStorageDirectory() + "/BingWallpaper/Ads/");
		// The mkdirs result is not checked; if the folder cannot be made, opening the output
		// stream throws after decoding, so the image is still returned but not cached.
		if (!storagePath.exists() || !storagePath.isDirectory()) {
			storagePath.mkdirs();
		}

		File file = new File(storagePath, filename);
		if (file.exists()) {
			TempbmImg = BitmapFactory.decodeFile(file.getAbsolutePath());

		} else {
			DebugLog.Set("AdsDownloadFile", "Downloading Image...");
			try {
				URL myFileUrl = new URL(fileUrl);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// Returns null for data that is not an image; compress then throws, the catch
				// swallows it, and the method returns null below.
				TempbmImg = BitmapFactory.decodeStream(is);
				// save for next uses
				FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
				// Cached as JPEG at quality 75 whatever the source format, under a name with no
				// extension.
				TempbmImg.compress(Bitmap.CompressFormat.JPEG, 75, fos);
				fos.flush();
				fos.close();
			} catch (Throwable e) {

			}
		}
		
		// no image could be loaded
		if (TempbmImg == null) {
			return null;
		}
		
		// scale image to full width of the device
		int newImgWidth = this.act.getWindowManager().getDefaultDisplay().getWidth();
		// Keeps the aspect ratio, multiplying before dividing to avoid truncation: a 600x200 image
		// on a 1080-pixel-wide screen becomes 1080x(200*1080/600)=1080x360.
		int newImgHeight = ((TempbmImg.getHeight() * newImgWidth) /  TempbmImg.getWidth());
		Bitmap ScaledImg = Bitmap.createScaledBitmap(TempbmImg, newImgWidth, newImgHeight, false);
		
		// get one image (drawable) and resize the buttons own width/height to image
		AdsImg.getLayoutParams().width = ScaledImg.getWidth();
		AdsImg.getLayoutParams().height = ScaledImg.getHeight();
		
		// return image
		Drawable imgDrawable = new BitmapDrawable(ScaledImg);
		return imgDrawable;
	}
	

	/**
	 * Sent as the "uniqeid" field of the request.
	 */
	public String getUniquePsuedoID()
	{
		return Lib.getUniquePsuedoID();
	}
}
