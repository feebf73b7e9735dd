/*
 * Shows a non-cancelable spinner dialog for as long as the task runs, using the AsyncTask only as
 * a timer. onPreExecute sets showFlag and shows the dialog on the UI thread, doInBackground polls
 * the flag once a second, and hide clears it so the loop ends and onPostExecute closes the dialog.
 * When a listener is given, a Cancel button cancels the task, closes the dialog and calls the
 * listener.
 */
package ir.solvezo.share4.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import ir.solvezo.share4.R;
import ir.solvezo.share4.infrastructure.OnTaskCompleted;
import ir.solvezo.share4.infrastructure.PersianReshape;

public class Control_Loading extends AsyncTask<Void, Integer, Void> {

    /**
     * Volatile because hide may write it on one thread while doInBackground reads it on a worker
     * thread, and without it the loop might never see the change.
     */
    private volatile boolean showFlag = false;
    private String LoadingString = "Loading";
    private Context context;
    private ProgressDialog progressDialog;

    //Listener for do on finished
    private OnTaskCompleted listener = null;

    public Control_Loading(Context context, String loadingStr){
        this.context = context;
        LoadingString = loadingStr;
    }

    public Control_Loading(Context context, String loadingStr, OnTaskCompleted listener){
        this.context = context;
        LoadingString = loadingStr;
        this.listener = listener;
    }

    /**
     * Must run on the UI thread. getButton and findViewById come after show because the dialog
     * builds its views there.
     */
    private void show(){
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(LoadingString + "...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setIndeterminate(true);
        //add button
        if(listener != null){
            this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                            dialog.dismiss();
                            listener.onTaskCompleted();
                        }
                    });
        }
        this.progressDialog.show();

        Button btCancel = this.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Looks up the framework's alertTitle view by name so its font can be reshaped like the
        // button's.
        TextView btTitle = (TextView)this.progressDialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
        PersianReshape.ReshapeButton(btCancel, "customfont.ttf",context);
        PersianReshape.ReshapeTextview(btTitle, "customfont.ttf",context);
    }

    public void hide(){
        showFlag = false;
    }

    @Override
    protected void onPreExecute(){
        // Set before the dialog is shown and before doInBackground starts, so the loop sees true
        // on its first check.
        showFlag = true;
        this.show();
    }

    @Override
    protected Void doInBackground(Void... v) {
        // Sleeps in one-second steps, so the dialog closes up to about a second after hide is
        // called.
        while(showFlag){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e){
                Thread.interrupted();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        progressDialog.hide();
        progressDialog.dismiss();
    }

}
