/*
 * Binds a list of PackInfo entries to rows showing title, file id, progress, date, an icon and an
 * action button. getView reuses recycled rows through FileItemHolder and fills every view from the
 * entry. It builds the icon by layering a file-type image under a download or upload marker, and
 * picks the button label from the direction, the percentage and the download service state. Both
 * buttons carry the entry as their tag, so a click handler can read it from the view. refill
 * replaces the contents of the list given to the constructor, which the base ArrayAdapter also
 * holds.
 */
package ir.solvezo.share4.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.solvezo.share4.R;
import ir.solvezo.share4.domain.PackInfo;
import ir.solvezo.share4.infrastructure.DateTime;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.PersianReshape;

import java.util.List;

public class ListviewFileItemAdapter extends ArrayAdapter<PackInfo> {
    Context context;
    int layoutResourceId;
    /**
     * Same list object the base ArrayAdapter was built with, so changes made here also change what
     * getCount and getItem see.
     */
    List<PackInfo> data = null;

    public ListviewFileItemAdapter(Context context, int layoutResourceId, List<PackInfo> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        FileItemHolder holder = null;

        // A null convertView means there is no recycled row. A new row is inflated and its views
        // are cached in a holder kept as the tag; otherwise that holder is reused.
        if(row == null)
        {
            // The context must be an Activity, because it is cast here to get a layout inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new FileItemHolder();
            holder.txtDate = (TextView)row.findViewById(R.id.txtDate);
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            holder.txtSize = (TextView)row.findViewById(R.id.txtSize);
            holder.txtFileId = (TextView)row.findViewById(R.id.txtFileId);
            holder.btAction = (Button)row.findViewById(R.id.btAction);
            holder.btDelete = (Button)row.findViewById(R.id.btDelete);
            holder.imgAction = (ImageView)row.findViewById(R.id.imgAction);

            row.setTag(holder);
        }
        else
        {
            holder = (FileItemHolder)row.getTag();
        }

        // Every view below is set on each call, because a recycled row still shows the previous
        // entry's values.
        PackInfo fileinfo = data.get(position);
        holder.btAction.setTag(fileinfo);
        holder.btDelete.setTag(fileinfo);
        holder.txtTitle.setText(fileinfo.getFilenames());
        holder.txtFileId.setText(context.getString(R.string.FileId)+" "+ String.valueOf(fileinfo.getFileid()));
        // For example, 512 of 1024 downloaded at 50 percent gives the two sizes as formatted by
        // Lib.formatSize, separated by a slash, then "50%".
        holder.txtSize.setText(Lib.formatSize(fileinfo.getDownloadsize()) + "/" +
                Lib.formatSize(fileinfo.getPacksize()) + " " + fileinfo.getPercentcomplete() + "%");
        DateTime datetime = new DateTime(fileinfo.getDownloaddate());
        holder.txtDate.setText(datetime.ToPersianCuteDate());

        String fileExt = "";
        // Only single-file packs get an extension. For several files fileExt stays empty, and the
        // folder icon is chosen.
        if(fileinfo.getFileCount() == 1){
            fileExt = Lib.getFileExt(fileinfo.getFilenames());
        }

        //Download Section
        if(fileinfo.isDownloadPack()){
            holder.imgAction.setImageDrawable(CombineResources(
                    FindDrawableBaseOnFileFormat(fileExt),
                    context.getResources().getDrawable(R.drawable.downsmall)));

            // A finished download offers to open the file. An unfinished one offers to resume when
            // there is no download service or it is stopped, and offers to stop while it runs.
            if(fileinfo.getPercentcomplete() == 100){
                holder.btAction.setText(context.getString(R.string.OpenFile));
            }else{
                if(fileinfo.getDownloadservice()==null){
                    holder.btAction.setText(context.getString(R.string.ResumeDownload));
                }else if(fileinfo.getDownloadservice().isStop()){
                    holder.btAction.setText(context.getString(R.string.ResumeDownload));
                }else{
                    holder.btAction.setText(context.getString(R.string.Stop));
                }
            }


        }else {

            holder.imgAction.setImageDrawable(CombineResources(
                    FindDrawableBaseOnFileFormat(fileExt),
                    context.getResources().getDrawable(R.drawable.upsmall)));

            // Uploads short of 100 percent offer to resume, and complete ones offer to send an
            // SMS.
            if(fileinfo.getPercentcomplete() != 100){
                holder.btAction.setText(context.getString(R.string.ResumeUpload));
            }else{
                holder.btAction.setText(context.getString(R.string.SendSMS));
            }
        }

        PersianReshape.ReshapeButton(holder.btAction, "customfont.ttf", context);
        PersianReshape.ReshapeButton(holder.btDelete, "customfont.ttf", context);
        PersianReshape.ReshapeTextview(holder.txtFileId,"customfont.ttf",context);
        return row;
    }

    /**
     * Clears and refills the shared list in place rather than swapping it, so the base adapter
     * sees the new entries; notifyDataSetChanged then makes the ListView call getView again.
     */
    public void refill(List<PackInfo> Data){
        data.clear();
        data.addAll(Data);
        this.notifyDataSetChanged();
    }

    /**
     * LayerDrawable draws layer2 over layer1, and both fill the same bounds.
     */
    public Drawable CombineResources(Drawable layer1,Drawable layer2){
        Drawable[] layers = {layer1, layer2};
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        return layerDrawable;
    }

    /**
     * Extensions are compared exactly with equals, so case matters. Anything unlisted gets the
     * generic file icon, and an empty string, as for multi-file packs, gets the folder icon.
     */
    public Drawable FindDrawableBaseOnFileFormat(String fileExt){
        Drawable retDraw;
        if(fileExt.equals("jpg") || fileExt.equals("gif") || fileExt.equals("png") ||
                fileExt.equals("tiff") || fileExt.equals("bmp") || fileExt.equals("jpeg")){
            retDraw = context.getResources().getDrawable(R.drawable.formatimage);
        }else if(fileExt.equals("webm") || fileExt.equals("mkv") || fileExt.equals("flv") ||
                fileExt.equals("ogg") || fileExt.equals("mng") || fileExt.equals("avi") ||
                fileExt.equals("mov") || fileExt.equals("mp4") || fileExt.equals("m4p") ||
                fileExt.equals("mpg") || fileExt.equals("mpeg") || fileExt.equals("3gp")){
            retDraw = context.getResources().getDrawable(R.drawable.formatvideo);
        }else if(fileExt.equals("mp3") || fileExt.equals("rm") || fileExt.equals("wav") ||
                fileExt.equals("wma") || fileExt.equals("ra") || fileExt.equals("amr")){
            retDraw = context.getResources().getDrawable(R.drawable.formataudio);
        }else if(fileExt.equals("txt") || fileExt.equals("doc") || fileExt.equals("docx") ||
                fileExt.equals("xls") || fileExt.equals("xlsx") || fileExt.equals("ppt") ||
                fileExt.equals("pptx")){
            retDraw = context.getResources().getDrawable(R.drawable.formatword);
        }else if(fileExt.equals("pdf")){
            retDraw = context.getResources().getDrawable(R.drawable.formatpdf);
        }else if(fileExt.equals("")){
            retDraw = context.getResources().getDrawable(R.drawable.formatfolder);
        }else{
            retDraw = context.getResources().getDrawable(R.drawable.formatfile);
        }

        return retDraw;
    }
}
