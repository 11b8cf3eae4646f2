/*
 * Lists picked media as 68 dp tiles in a RecyclerView. Each tile shows a small thumbnail and a
 * type label: hidden for images, "GIF" for GIFs, or an mm:ss duration with a video icon for
 * videos. The adapter holds its own list, filled by setItems or addItems and read back live
 * through getItems. Tapping a tile reports its position to the ImageActionListener. Tapping its
 * remove button first renumbers the remaining selection indexes, then drops the item, rebinds
 * every tile, and finally reports the removed position. View type 0 is a media tile and any other
 * type an add tile; getItemViewType picks by whether the position falls inside the list.
 */
package im.weshine.funny.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.util.DateUtils;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ThreadUtils;

import java.util.ArrayList;

public class CustomGalleryAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    /**
     * Bound positions index this list directly, and getItems hands the same instance out, so
     * changes made through it show only after a notify call.
     */
    private ArrayList<CustomGalleryBean> items = new ArrayList<>();
    private ImageActionListener listener;
    private final Context context;

    public interface ImageActionListener {
        void onImageClick(int position);
        void onImageRemove(int position);

    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        View removeButton;
        TextView typeLabel;//视频时长 或  gif标示
        SimpleDraweeView image;

        public MediaViewHolder(View view) {
            super(view);

            this.image = view.findViewById(R.id.imgQueue);
            // Forces every thumbnail to a 68 dp square whatever size the layout declares.
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = ScreenUtils.dpToPx(68.0F);
            params.height = ScreenUtils.dpToPx(68.0F);
            image.setLayoutParams(params);

            this.removeButton = view.findViewById(R.id.btn_remove_item);
            this.typeLabel = view.findViewById(R.id.text_type);

        }
    }

    class AddViewHolder extends RecyclerView.ViewHolder {
        View addView;

        public AddViewHolder(View view) {
            super(view);
            this.addView = view;
        }
    }

    public CustomGalleryAdapter(Context context) {
        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder;
        // Type 0 comes from getItemViewType for positions inside the list; every other type is
        // built as an add tile.
        switch (type) {
            case 0:
                View mediaView = inflater.inflate(R.layout.comment_media_item, null);
                viewHolder = new MediaViewHolder(mediaView);
                break;
            default:
                View addView = inflater.inflate(R.layout.adapter_comment_add, null);
                viewHolder = new AddViewHolder(addView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof AddViewHolder) {
            //add
            ((AddViewHolder) viewHolder).addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        } else if (viewHolder instanceof MediaViewHolder) {
            final CustomGalleryBean item = this.items.get(position);
            if (item != null) {
                // The thumbnail path when there is one, else the item name, loaded as a file URI
                // and decoded at 30dp.
                ImageUtils.setResizedImageUri(((MediaViewHolder) viewHolder).image, ImageUtils.toUri("file://" + (item.thumbPath == null ? (item.name) : (item.thumbPath))),
                        ScreenUtils.dpToPx(30.0F), ScreenUtils.dpToPx(30.0F));
                // mediaId values other than 0, 1 and 2 leave the label as the recycled holder last
                // set it.
                switch (item.mediaId) {
                    case 0: //图片
                        ((MediaViewHolder) viewHolder).typeLabel.setVisibility(View.GONE);
                        break;
                    case 1: //gif
                        ((MediaViewHolder) viewHolder).typeLabel.setVisibility(View.VISIBLE);
                        ((MediaViewHolder) viewHolder).typeLabel.setText("GIF");
                        ((MediaViewHolder) viewHolder).typeLabel.setCompoundDrawables(null, null, null, null);
                        break;
                    case 2: //video
                        ((MediaViewHolder) viewHolder).typeLabel.setVisibility(View.VISIBLE);
                        ((MediaViewHolder) viewHolder).typeLabel.setText(DateUtils.formatDate(item.duration, "mm:ss"));
                        Drawable videoDrawable = GifApplication.getInstance().getResources().getDrawable(R.drawable.video_icon);
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set to its intrinsic size first; with zero bounds the icon would not
                        // show.
                        videoDrawable.setBounds(0, 0, videoDrawable.getIntrinsicWidth(), videoDrawable.getIntrinsicHeight());
                        ((MediaViewHolder) viewHolder).typeLabel.setCompoundDrawables(videoDrawable, null, null, null);
                        break;
                }

                ((MediaViewHolder) viewHolder).removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (items != null) {
                            try {
                                // position is the one captured at bind time; notifyDataSetChanged
                                // below rebinds every tile, so later clicks capture the shifted
                                // positions.
                                CustomGalleryBean selectedItem = items.get(position);
                                //调整列表中比所选择项大索引的下标值
                                for (CustomGalleryBean mediaItem : items) {
                                    // Keeps selection numbers contiguous: with indexes 1, 2, 3,
                                    // removing the item numbered 2 turns 3 into 2, leaving 1, 2.
                                    if (mediaItem.selectedIndex > selectedItem.selectedIndex) {
                                        mediaItem.selectedIndex = mediaItem.selectedIndex - 1;
                                    }
                                }
                                items.remove(position);
                                notifyDataSetChanged();

                                if (listener != null) {
                                    // Called after the item is gone, so at this position the list
                                    // now holds the next item, or nothing if the last one was
                                    // removed.
                                    listener.onImageRemove(position);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                ((MediaViewHolder) viewHolder).image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(CustomGalleryAdapter.this.listener != null){
                            CustomGalleryAdapter.this.listener.onImageClick(position);
                        }
                    }

                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions inside the list are media tiles; anything past the end is treated as the add
        // tile.
        if (position < this.items.size()) {
            return 0;
        }
        return 1;
    }

    public void addItems(ArrayList<CustomGalleryBean> newItems) {
        try {
            // A null argument throws inside addAll; the exception is printed and the refresh below
            // still runs.
            this.items.addAll(newItems);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is changed on the calling thread, but the refresh is posted to the main thread
        // instead of being called directly.
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                notifyDataSetChanged();
            }
        });
    }

    public ArrayList<CustomGalleryBean> getItems() {
        return this.items;
    }

    public void setItems(ArrayList<CustomGalleryBean> newItems) {
        try {
            this.items.clear();
            // The list is cleared before adding, so a null argument leaves it empty rather than
            // unchanged, and the refresh still runs.
            this.items.addAll(newItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void setListener(ImageActionListener listener) {
        this.listener = listener;
    }

    public void clear(){
        this.items.clear();
        notifyDataSetChanged();
    }
}
