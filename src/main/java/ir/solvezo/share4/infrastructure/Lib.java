package ir.solvezo.share4.infrastructure;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.UUID;

public class Lib {

	public static void setErrorLog(String tag, Throwable e) {
		Log.e(tag, "Error", e);
	}

	public static void MakeDirectoryIfNotExist(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	public static String formatSize(double size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("#.##").format(size) + " " + units[unit];
	}

	public static String getFileExt(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	public static String GetDeviceInfo(Context context) {
		String info = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info += "Version: " + pi.versionName + " (" + pi.versionCode + ")\n";
			info += "Package: " + pi.packageName + "\n";
		} catch (Exception e) {
			setErrorLog("GetDeviceInfo", e);
		}
		info += "Phone model: " + Build.MODEL + "\n";
		info += "Android version: " + Build.VERSION.RELEASE + "\n";
		info += "Board: " + Build.BOARD + "\n";
		info += "Brand: " + Build.BRAND + "\n";
		info += "Device: " + Build.DEVICE + "\n";
		info += "Host: " + Build.HOST + "\n";
		info += "ID: " + Build.ID + "\n";
		info += "Product: " + Build.PRODUCT + "\n";
		info += "Type: " + Build.TYPE + "\n";
		return info;
	}

	public static String getUniquePsuedoID()
	{
	    // Build a short id from the lengths of several device properties
	    String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
	 
	    String serial;
	    try
	    {
	        serial = android.os.Build.class.getField("SERIAL").get(null).toString();
	    }
	    catch (Exception e)
	    {
	        //String needs to be initialized
	        serial = "152"; //some value
	    }
	 
	    //Finally, combine the values we have found by using the UUID class to create a unique identifier
	    return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString(); //UUID(long,long)
	}

	/**
	 * Tries to reach the app's update server. The connection runs on its own thread, so the
	 * caller may be the main thread.
	 */
	public static boolean isInternetAvailable() {
		final boolean[] reached = { false };
		Thread t = new Thread() {
			public void run() {
				try {
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress("updates.example", 80), 3000);
					socket.close();
					reached[0] = true;
				} catch (Throwable e) {
					setErrorLog("isInternetAvailable", e);
				}
			}
		};
		t.start();
		try {
			t.join(4000);
		} catch (InterruptedException e) {
		}
		return reached[0];
	}
}
