/*
 * Caches the views of one file row so ListviewFileItemAdapter looks them up once per inflated row
 * and reuses them through the row's tag.
 */
package ir.solvezo.share4.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FileItemHolder
{
    public TextView txtTitle;
    public TextView txtFileId;
    public TextView txtSize;
    public Button btAction;
    public Button btDelete;
    public TextView txtDate;
    public ImageView imgAction;
}
