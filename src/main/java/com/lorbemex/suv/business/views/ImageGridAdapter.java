/*
 * Grid adapter that shows square thumbnails for AdapterItem paths, caching each thumbnail in its
 * item. getView fills recycled cells through a ViewHolder. When an item has no thumbnail, it posts
 * an ImageLoadTask to uiHandler after 100 ms, and that task submits the decode to a single-thread
 * executor. The result returns through the image view's tag in a message with what 0. Items with
 * selected set are decoded as images; the rest get a video thumbnail.
 */
package com.lorbemex.suv.business.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.ppyum.Hisee2.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageGridAdapter extends BaseFileAdapter {
    /**
     * Created with no Looper argument, so it runs on the thread that builds the adapter. Only what
     * 0 is acted on; the what 1 sent after two failed decodes reaches only the superclass handler.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                ImageView imgView = (ImageView) msg.obj;
                imgView.setImageBitmap((Bitmap) imgView.getTag());
            }
        }
    };
    int itemSize;
    private ExecutorService executor;

    public ImageGridAdapter(Context context, List<AdapterItem> files) {
        super(context, files);
        // One worker thread, so thumbnails decode one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        // The context must be an Activity. The cell side is the screen width divided by 3.2 and
        // truncated, e.g. a 1080 px width gives 337 px.
        itemSize = (int) ((double) ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3.2D);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // A new cell gets the square size and its own ViewHolder; a recycled cell reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = li.inflate(R.layout.item_gridview, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.iconofgriditem);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.delofgriditem);
            holder.videoView = (ImageView) convertView.findViewById(R.id.videoofgriditem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AdapterItem file = getItemAt(position);

        final ImageView imgView = holder.iconView;

        if (file.thumbnail != null) {
            imgView.setImageBitmap(file.thumbnail);
        } else {
            // The item's thumbnail stays null until a decode stores one, so until then every
            // getView call for that item schedules a load.
            uiHandler.postDelayed(new ImageLoadTask(imgView, file), 100);
        }

        // The video marker is shown only for items whose selected flag is false, which matches the
        // video branch of the loader.
        if (file.selected) {
            holder.videoView.setVisibility(View.GONE);
        } else {
            holder.videoView.setVisibility(View.VISIBLE);
        }

        // State 0 hides the overlay, while states 1 and 2 pick its drawable; other values leave a
        // recycled cell's overlay as it was.
        switch (file.state) {
            case 0:
                holder.deleteView.setVisibility(View.GONE);
                break;
            case 1:
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setBackgroundResource(R.drawable.selectable_grid);
                break;
            case 2:
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setBackgroundResource(R.drawable.selected2);
                break;
            default:
                break;
        }

        return convertView;
    }

    final class ViewHolder {
        ImageView iconView,
        deleteView,
        videoView;
    }

    final class ImageLoadTask implements Runnable {
        AdapterItem item;

        ImageView imageView;

        public ImageLoadTask(ImageView view, AdapterItem f) {
            item = f;
            imageView = view;
        }

        @Override
        public final void run() {
            Runnable task = new Runnable() {
                    @Override
                    public final void run() {
                        if (item.selected) {
                            BitmapFactory.Options imgOption = new BitmapFactory.Options();
                            // Decodes at a quarter of the width and height. On OutOfMemoryError it
                            // retries at an eighth, and after a second failure it sends message 1
                            // with no bitmap.
                            imgOption.inSampleSize = 4;
                            try {
                                Bitmap imgBitmap = BitmapFactory.decodeFile(item.path, imgOption);
                                item.thumbnail = imgBitmap;
                                Message thumbMsg = uiHandler.obtainMessage(0);
                                // The bitmap travels in the view's tag because the handler reads
                                // it from there, not from the message.
                                imageView.setTag(imgBitmap);
                                thumbMsg.obj = imageView;
                                thumbMsg.sendToTarget();
                            } catch (OutOfMemoryError error) {
                                try {
                                    imgOption.inSampleSize = 8;
                                    Bitmap imgBitmap = BitmapFactory.decodeFile(item.path, imgOption);
                                    item.thumbnail = imgBitmap;
                                    Message thumbMsg = uiHandler.obtainMessage(0);
                                    imageView.setTag(imgBitmap);
                                    thumbMsg.obj = imageView;
                                    thumbMsg.sendToTarget();
                                } catch (OutOfMemoryError retryError) {
                                    Message alertMsg = uiHandler.obtainMessage(1);
                                    alertMsg.sendToTarget();
                                }
                            }
                        } else {
                            Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
                            // Center-crops the video frame to an itemSize square;
                            // OPTIONS_RECYCLE_INPUT frees the intermediate frame.
                            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(videoThumb, itemSize, itemSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            item.thumbnail = thumbnail;
                            Message thumbMsg = uiHandler.obtainMessage(0);
                            imageView.setTag(thumbnail);
                            thumbMsg.obj = imageView;
                            thumbMsg.sendToTarget();
                        }
                    }
                };
            executor.execute(task);
        }
    }
}
