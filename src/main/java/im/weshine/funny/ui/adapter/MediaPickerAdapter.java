/*
 * Backs a media-picker grid that shows the chosen items followed by one add tile, capped at
 * maxCount slots in total. Each item tile shows a 30 dp thumbnail and a type label: hidden for
 * images, "GIF" for GIFs, or an mm:ss duration with a video icon for videos. The remove button
 * renumbers the remaining selection indexes, drops the item and rebinds every tile. Taps on
 * thumbnails and on the add tile go to the ImageActionListener. The list is replaced through
 * setItems and read live through getItems.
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
import im.weshine.funny.util.DateUtils;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ScreenUtils;

import java.util.ArrayList;

public class MediaPickerAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ArrayList<CustomGalleryBean> items = new ArrayList<>();
    private ImageActionListener listener;
    private final Context context;
    /**
     * Maximum number of slots, add tile included; when the list reaches this size the add tile is
     * no longer counted.
     */
    private int maxCount = 9;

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

    public MediaPickerAdapter(Context context) {
        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder;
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
                    // The add tile reports its tap through onImageRemove, passing its own
                    // position, which equals the number of items.
                    if(MediaPickerAdapter.this.listener != null) {
                        listener.onImageRemove(position);
                    }
                }
            });
        } else if (viewHolder instanceof MediaViewHolder) {
            final CustomGalleryBean item = this.items.get(position);
            if (item != null) {

                // The thumbnail path when there is one, else the name, loads as a file URI at
                // 30dp.
                ImageUtils.setResizedImageUri(((MediaViewHolder) viewHolder).image, ImageUtils.toUri("file://" + (item.thumbPath == null ? (item.name) : (item.thumbPath))),
                        ScreenUtils.dpToPx(30.0F), ScreenUtils.dpToPx(30.0F));
                // mediaId values other than 0, 1 and 2 leave the label as the recycled holder last
                // set it; case 0 clears any leftover video icon as well as hiding the label.
                switch (item.mediaId) {
                    case 0: //图片
                        ((MediaViewHolder) viewHolder).typeLabel.setVisibility(View.GONE);
                        ((MediaViewHolder) viewHolder).typeLabel.setCompoundDrawables(null,null,null,null);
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
                        // The bounds must be set because setCompoundDrawables draws with the
                        // drawable's existing bounds, which start empty.
                        videoDrawable.setBounds(0, 0, videoDrawable.getIntrinsicWidth(), videoDrawable.getIntrinsicHeight());
                        ((MediaViewHolder) viewHolder).typeLabel.setCompoundDrawables(videoDrawable, null, null, null);
                        break;
                }

                ((MediaViewHolder) viewHolder).removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (items != null) {
                            try {
                                // Uses the position captured at bind time; notifyDataSetChanged
                                // below rebinds every tile, so each listener gets its new
                                // position.
                                CustomGalleryBean selectedItem = items.get(position);
                                //调整列表中比所选择项大索引的下标值
                                for (CustomGalleryBean mediaItem : items) {
                                    // Example: selection indexes 1, 2, 3 with the item numbered 2
                                    // removed become 1, 2. Unlike the thumbnail tap, removal is
                                    // not reported to the listener.
                                    if (mediaItem.selectedIndex > selectedItem.selectedIndex) {
                                        mediaItem.selectedIndex = mediaItem.selectedIndex - 1;
                                    }
                                }
                                items.remove(position);
                                notifyDataSetChanged();


                            } catch (Exception e) {
                                // A stale position throws at items.get before any renumbering, so
                                // the list stays as it was.
                                e.printStackTrace();
                            }
                        }
                    }
                });

                ((MediaViewHolder) viewHolder).image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(MediaPickerAdapter.this.listener != null){
                            MediaPickerAdapter.this.listener.onImageClick(position);
                        }
                    }

                });
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = this.items.size();
        // Example: 3 items give 4 slots, the last being the add tile; 9 or more items give exactly
        // 9, with no add tile, and items past the ninth are not shown.
        return count>=maxCount?maxCount:(count+1);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the list, which only the extra slot from getItemCount reaches,
        // become the add tile.
        if (position < this.items.size()) {
            return 0;
        }
        return 1;
    }

    public ArrayList<CustomGalleryBean> getItems() {
        // Returns the adapter's own list, so outside changes show only after a notify call.
        return this.items;
    }

    public void setItems(ArrayList<CustomGalleryBean> newItems) {
        try {
            this.items.clear();
            // The list is cleared first, so a null argument leaves it empty, and the refresh still
            // runs.
            this.items.addAll(newItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void setListener(ImageActionListener listener) {
        this.listener = listener;
    }

}
