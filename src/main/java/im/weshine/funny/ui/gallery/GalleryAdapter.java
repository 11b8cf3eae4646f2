/*
 * Backs a RecyclerView grid of gallery media from a list of CustomGalleryBean. Each cell shows a
 * 50dp thumbnail, a type label and, in multi-select mode, a numbered selection badge. Image clicks
 * go to an OnItemSelectListener with the badge, the position and the mode. toggleSelection applies
 * the selection limits and renumbering to a given badge and position. Selection state is spread
 * over each bean's selectedIndex (its 1-based order, or 0 or less when unselected), the
 * selectedBeans list, selectedCount and selectedViews. setMultiSelect must be called before
 * holders are created, since it triggers no refresh.
 */
package im.weshine.funny.ui.gallery;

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
import im.weshine.funny.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter {

    /**
     * Backing list, created once and only cleared or extended, so it is never null within this
     * class.
     */
    private ArrayList<CustomGalleryBean> beans = new ArrayList<>();
    private boolean multiSelect;
    private OnItemSelectListener selectListener;
    /**
     * Count of selected items, seeded by setSelectedBeans and re-synced to selectedBeans.size() at
     * the end of every toggle that gets past the limit checks.
     */
    private int selectedCount = 0;
    /**
     * Badge views that currently show a selection number, kept so a deselect can renumber the
     * visible badges; created lazily.
     */
    private ArrayList<View> selectedViews;
    /**
     * Selected beans in selection order; toggleSelection keeps each bean's selectedIndex equal to
     * its 1-based place in this list.
     */
    private ArrayList<CustomGalleryBean> selectedBeans;
    /**
     * Upper bound on selections checked by toggleSelection; the default is 9 until setMaxSelect
     * changes it.
     */
    private int maxSelect = 9;

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView selectBadge;
        TextView typeLabel;

        public GalleryViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.imgQueue);
            selectBadge = view.findViewById(R.id.imgQueueMultiSelected);
            typeLabel = view.findViewById(R.id.text_type);

            // Hidden here and set again in onCreateViewHolder, so the badge follows multiSelect as
            // it stands when the holder is made.
            if (!multiSelect) selectBadge.setVisibility(View.GONE);

        }
    }

    public void setMaxSelect(int max) {
        this.maxSelect = max;
    }

    private LayoutInflater inflater;
    private final Context context;

    public GalleryAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the item root's layout params are not resolved against the
        // RecyclerView.
        View view = inflater.inflate(R.layout.gallery_item, null);
        GalleryViewHolder holder = new GalleryViewHolder(view);
        // Holders keep this visibility when recycled, because onBindViewHolder only changes the
        // badge's text and selected state.
        if (multiSelect) {
            holder.selectBadge.setVisibility(View.VISIBLE);
        } else {
            holder.selectBadge.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof GalleryViewHolder) {
            CustomGalleryBean bean = beans.get(position);
            // A null entry returns early, leaving the recycled holder showing its previous
            // content.
            if (bean == null) {
                return;
            }

            String imagePath;

            // prefer the thumbnail when it exists on disk
            if (bean.thumbPath == null) {
                imagePath = bean.name;
            } else {

                // A thumbPath that is set but missing or not a regular file falls back to
                // bean.name, so a deleted thumbnail still shows an image.
                File file = new File(bean.thumbPath);
                imagePath = bean.thumbPath != null && file.exists() && file.isFile()
                        ? bean.thumbPath
                        : bean.name;
            }

            // Whichever path was chosen is requested at 50dp by 50dp through
            // ImageUtils.setResizedImageUri.
            ImageUtils.setResizedImageUri(((GalleryViewHolder) viewHolder).image,
                    ImageUtils.toUri(imagePath),
                    ScreenUtils.dpToPx(50.0F),
                    ScreenUtils.dpToPx(50.0F));

            // mediaId 0 hides the label, 1 shows plain "GIF" text, and 2 shows the duration as
            // mm:ss with a leading video_icon; any other value leaves the label as the recycled
            // holder had it.
            switch (bean.mediaId) {
                case 0:
                    ((GalleryViewHolder) viewHolder).typeLabel.setVisibility(View.GONE);
                    break;
                case 1:
                    ((GalleryViewHolder) viewHolder).typeLabel.setVisibility(View.VISIBLE);
                    ((GalleryViewHolder) viewHolder).typeLabel.setText("GIF");
                    ((GalleryViewHolder) viewHolder).typeLabel.setCompoundDrawables(null,
                            null,
                            null,
                            null);
                    break;
                case 2:
                    ((GalleryViewHolder) viewHolder).typeLabel.setVisibility(View.VISIBLE);
                    ((GalleryViewHolder) viewHolder).typeLabel.setText(
                            DateUtils.formatDate(bean.duration, "mm:ss"));
                    Drawable drawable = GifApplication.getInstance()
                            .getResources()
                            .getDrawable(R.drawable.video_icon);
                    // setCompoundDrawables draws nothing without bounds, so the bounds are set to
                    // the drawable's intrinsic size.
                    drawable.setBounds(0,
                            0,
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                    ((GalleryViewHolder) viewHolder).typeLabel.setCompoundDrawables(drawable,
                            null,
                            null,
                            null);
                    break;
            }

            ((GalleryViewHolder) viewHolder).image
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener receives the badge rather than the clicked image, along
                            // with the position captured at bind time and the current mode.
                            if (selectListener != null) {
                                selectListener.onItemSelected(((GalleryViewHolder) viewHolder).selectBadge,
                                        position,
                                        multiSelect);
                            }
                        }
                    });
            // Outside multi-select, the badge's text and selected state are left untouched.
            if (multiSelect) {
                ((GalleryViewHolder) viewHolder).selectBadge.setSelected(bean.selectedIndex > 0);
                if (bean.selectedIndex > 0) {
                    ((GalleryViewHolder) viewHolder).selectBadge.setText(String.valueOf(bean.selectedIndex));

                    if (selectedViews == null) {
                        selectedViews = new ArrayList<>();
                    }

                    // Removing before adding keeps a rebound badge in the list only once.
                    selectedViews.remove(((GalleryViewHolder) viewHolder).selectBadge);

                    selectedViews.add(((GalleryViewHolder) viewHolder).selectBadge);
                } else {
                    ((GalleryViewHolder) viewHolder).selectBadge.setText(null);
                    // An unselected item's badge leaves the list, so the renumbering in
                    // toggleSelection skips views that now show other items.
                    if (selectedViews != null) {
                        selectedViews.remove(((GalleryViewHolder) viewHolder).selectBadge);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    /**
     * Only stores the flag; existing holders keep their badge visibility until they are recreated.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * May be null until setSelectedBeans or a first toggle creates it; the live list is returned.
     */
    public ArrayList<CustomGalleryBean> getSelectedBeans() {
        return selectedBeans;
    }

    public void appendItems(List<CustomGalleryBean> list) {
        // A null list makes addAll throw; the exception is printed and the refresh is still
        // posted.
        try {
            beans.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The change notification goes through ThreadUtils.postToMain as a BackgroundTask rather
        // than being called directly.
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                GalleryAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void setItems(ArrayList<CustomGalleryBean> list) {
        try {
            beans.clear();
            beans.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The old badges no longer match the new items, so they are dropped; selectedBeans and
        // selectedCount are kept.
        if (selectedViews != null) {
            selectedViews.clear();
        }

        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                GalleryAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void setSelectedBeans(
            ArrayList<CustomGalleryBean> selectedBeans) {
        this.selectedBeans = selectedBeans;
        // The count is seeded from the given list, and the beans' own selectedIndex values are
        // used as they are.
        if (this.selectedBeans != null) {
            selectedCount = this.selectedBeans.size();
        }
    }

    /**
     * Toggles the selection of the item at the given position and returns the number of selected items.
     */
    public int toggleSelection(View view, int position) {

        // Only a new selection is blocked at the limit: with maxSelect 9 and 9 already selected,
        // choosing an unselected item shows a toast and returns 9, while deselecting still goes
        // ahead.
        if (selectedCount + 1 > maxSelect && beans.get(position).selectedIndex <= 0) {
            ToastUtils.showToast("最多选择" + maxSelect + "项哟～");
            return selectedCount;
        }

        CustomGalleryBean bean = beans.get(position);
        // An item with mediaId 2 whose duration exceeds 180,000 (1000*60*3) is refused with a
        // toast, and the count is returned unchanged.
        if (bean.mediaId == 2 && bean.duration > 1000 * 60 * 3) {
            ToastUtils.showToast("不要超过3分钟啦～");
            return selectedCount;
        }

        // Items with mediaId 0 or 1 are capped at 10,485,760 bytes (10 MiB).
        if (bean.mediaId == 0 || bean.mediaId == 1) {
            if (bean.fileSize > 10 * 1024 * 1024) {
                ToastUtils.showToast("图片不要大于10M啦~");
                return selectedCount;
            }
        }
        // This 52,428,800-byte (50 MiB) cap applies to every media type and is checked after the
        // smaller cap for mediaId 0 and 1.
        if (bean.fileSize > 50 * 1024 * 1024) {
            ToastUtils.showToast("视频不要大于50M啦~");
            return selectedCount;
        }

        if (beans.get(position).selectedIndex > 0) {
            // deselect: later selection numbers move down by one
            int index = beans.get(position).selectedIndex;

            if (view instanceof TextView) {
                ((TextView) view).setText(null);
            }

            // Badge text is parsed as the number it shows: removing index 2 from 1, 2, 3 relabels
            // the badge showing 3 to 2, and a badge with empty or non-numeric text is skipped
            // through the caught exception.
            for (View badge : selectedViews) {
                if (badge instanceof TextView) {
                    try {
                        int orderInSelected = Integer.parseInt(
                                ((TextView) badge).getText()
                                        .toString());
                        if (orderInSelected > index) {
                            ((TextView) badge).setText(String.valueOf(orderInSelected - 1));
                        }
                    } catch (Exception e) {

                    }
                }
            }

            if (selectedBeans == null) {
                selectedBeans = new ArrayList<>();
            }

            // Mirrors the badge renumbering in the beans so their numbers run 1..n without gaps,
            // and beans that are scrolled off show the right number when next bound.
            for (CustomGalleryBean selectedBean : selectedBeans) {
                if (selectedBean.selectedIndex > index) {
                    selectedBean.selectedIndex--;
                }
            }

            selectedBeans.remove(bean);

            // -1 marks the item unselected, because onBindViewHolder and the checks here test
            // selectedIndex > 0.
            beans.get(position).selectedIndex = -1;

            selectedCount--;

            if (selectedViews != null) {
                selectedViews.remove(view);
            }

        } else {
            // select: the item takes the next selection number
            if (selectedViews == null) {
                selectedViews = new ArrayList<>();
            }
            selectedViews.add(view);

            selectedCount++;

            if (selectedBeans == null) {
                selectedBeans = new ArrayList<>();
            }
            selectedBeans.add(bean);
            // With 2 items already selected, the new bean gets 3, which matches the badge text set
            // next.
            bean.selectedIndex = selectedBeans.size();

            if (view instanceof TextView) {
                ((TextView) view).setText(String.valueOf(bean.selectedIndex));
            }

        }

        // Re-derives the count from the list after either branch, so it stays in step with
        // selectedBeans.
        selectedCount = selectedBeans.size();

        // The view's selected state drives the badge's selected appearance.
        view.setSelected(beans.get(position).selectedIndex > 0);

        return selectedCount;
    }

    public void setOnSelectListener(OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface OnItemSelectListener {
        void onItemSelected(View view, int position, boolean isMultiSelect);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public CustomGalleryBean getItem(int position) {
        return beans.get(position);
    }

    /**
     * The null check never triggers here, because beans is assigned when the adapter is
     * constructed.
     */
    public boolean isEmpty() {
        return beans == null || beans.isEmpty();
    }
}
