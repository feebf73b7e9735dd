/*
 * Asks an update service over HTTP whether the installed app version needs updating, then presents
 * the answer. The constructor sends the request only when the next-check date stored in Setting is
 * at or before the current moment. It waits for the request to finish, leaving the outcome in the
 * public fields Res200, IsUpdateNessecary, BlockAppIfNotUpdate and UpdateDescription.
 * ShowUpdateAlert reads those fields afterwards. It either shows an update dialog or pushes the
 * next check ten days ahead through Setting.
 */
package ir.solvezo.share4.infrastructure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import ir.solvezo.share4.R;
import ir.solvezo.share4.Setting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckNewVersion {
    /**
     * Becomes true once the server answers with status 200, even when the body is empty or cannot
     * be decoded. It stays false for any other status, or when the check is skipped or fails
     * before a response arrives.
     */
    public boolean Res200 = false;
    public boolean IsUpdateNessecary = false;
    public boolean BlockAppIfNotUpdate = false;
    public String UpdateDescription = "";

    public Context context =null;
    private Setting setting;
    /**
     * The only exception that can escape is InterruptedException from join. Errors inside the
     * check are caught and logged in the thread.
     */
    public CheckNewVersion(Context AppContext, Setting setting) throws ClientProtocolException, IOException, PackageManager.NameNotFoundException, InterruptedException
    {
        this.context = AppContext;
        this.setting=setting;
        Date NextCheckUpdate= setting.getNextCheckUpdate();
        Date nowDate = new Date();
        if(NextCheckUpdate.equals(nowDate) || NextCheckUpdate.before(nowDate))
        {
            // The caller reads Res200 right after construction, so the check is awaited.
            Thread check = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        CheckSite();
                    } catch (Throwable e)
                    {
                        // A failure here is only logged, so each field keeps whatever value was
                        // set before the failure.
                        Lib.setErrorLog("CheckNewVersion",e);
                    }
                }

            };
            check.start();
            check.join();
        }
    }

    private void CheckSite() throws ClientProtocolException, IOException, PackageManager.NameNotFoundException
    {
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();

        PackageManager pm = this.context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(),0 );
        // The query carries the installed versionCode and the device SDK level, so the server
        // receives both.
        HttpGet httpGet = new HttpGet("http://updates.example/services/updatecheck.php?appversion="+pi.versionCode+"&androidversion="+Build.VERSION.SDK_INT);
        HttpResponse response = client.execute(httpGet);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == 200) {
            this.Res200 = true;
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            // Lines are concatenated without separators, so any line breaks in the Base64 body are
            // dropped before decoding.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String TempResp = builder.toString();
            DebugLog.Set("CheckSite",TempResp);
            if(TempResp!="")
            {
                byte[] data = null;

                data = Base64.decode(TempResp, Base64.DEFAULT);
                TempResp =new String(data,"UTF-8");
                // The decoded UTF-8 text is split on runs of one or more '|' characters. The three
                // expected fields are the update flag, the block flag and the description.
                String[] TempRespArray = TempResp.split("[|]+");
                // With any other field count, all three outputs keep their defaults. Only "1" sets
                // a flag. For example, a decoded "1|0|text" means an update is needed, it is not
                // blocking, and the description is "text".
                if(TempRespArray.length==3)
                {
                    if(TempRespArray[0].equals("1"))
                    {
                        this.IsUpdateNessecary =true;
                    }
                    if(TempRespArray[1].equals("1"))
                    {
                        this.BlockAppIfNotUpdate =true;
                    }
                    this.UpdateDescription= TempRespArray[2];
                }
            }
            else
            {
                // An empty body still counts as a successful reply, and it means no update is
                // needed.
                this.Res200 =true;
            }
        } else {
            Log.d("CheckNewVersion","Failed to download file, statusCode:" + statusCode);
        }
    }

    public void ShowUpdateAlert(final Activity activity)
    {
        if(this.IsUpdateNessecary)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            final String updateDescription = this.UpdateDescription;
            final boolean BlockAppIfNotUpdate = this.BlockAppIfNotUpdate;
            final Context tContext = this.context;
            new Thread() {

                @Override
                public void run() {

                    // AlertDialog.Builder.show needs a thread with a Looper, so this thread
                    // prepares its own. The loop runs until the dismiss listener quits it, and
                    // then the thread ends.
                    Looper.prepare();
                    builder.setTitle(CheckNewVersion.this.context.getString(R.string.UpdateAvailableTitle));
                    builder.create();
                    if(BlockAppIfNotUpdate)
                    {
                        // When the server marks the update as blocking, the negative button
                        // finishes the calling activity instead of offering a skip.
                        builder.setNegativeButton(CheckNewVersion.this.context.getString(R.string.UpdateAvailableExitBt), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                    }
                    else
                    {
                        builder.setNegativeButton(CheckNewVersion.this.context.getString(R.string.UpdateAvailableSkipBt), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Date nowDate = new Date();
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(nowDate);
                                cal.add(Calendar.DATE, 10);//الان 10 روز بعد
                                // Skipping stores a next-check moment ten days ahead, so the
                                // constructor will not contact the server until that moment has
                                // passed.
                                setting.setNextCheckUpdate(cal.getTime());
                            }
                        });
                    }
                    builder.setPositiveButton(CheckNewVersion.this.context.getString(R.string.UpdateAvailableUpdateBt), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Opens the app's store page by package name. If that fails, the
                                // error is logged, and System.exit(0) ends the process in either
                                // case.
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+tContext.getPackageName()));
                                tContext.startActivity(marketIntent);
                            } catch (Exception e) {
                                Lib.setErrorLog("CheckNewVersion", e);
                            }
                            System.exit(0);
                        }
                    });
                    builder.setMessage(updateDescription);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            Looper.myLooper().quit();
                        }
                    });
                    builder.show();
                    Looper.loop();
                }

            }.start();
        }
        else
        {
            // This branch also runs when the check was skipped or failed, because
            // IsUpdateNessecary is then still false. Each time, the next check moves to ten days
            // after now.
            Date nowDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            cal.add(Calendar.DATE, 10);
            setting.setNextCheckUpdate(cal.getTime());
            DebugLog.Set("settingSaved",cal.getTime().toString());
        }
    }
}
