/*
 * Shows hot search words in a grid-like list whose item count is padded up to whole rows of three,
 * with blank padding rows after the real entries. setItems copies the given entries into the
 * adapter's own list and triggers a full rebind. onBindViewHolder fills a row with the word and a
 * coloured badge chosen from the entry's color value. A tap hands the row's first child TextView
 * to the registered OnHotItemClickListener, which reads the word from that view.
 */
package im.weshine.funny.ui.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.bean.SearchHot;

import java.util.ArrayList;
import java.util.List;

/**
 * Hot Search Adapter
 */
public class HotSearchAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Null until the first non-null setItems call; getItemCount then reports 0, so
     * onBindViewHolder is not called while it is still null.
     */
    private ArrayList<SearchHot> items;
    private OnHotItemClickListener clickListener;

    /**
     * A null argument is ignored and the previous entries stay shown; otherwise the element
     * references are copied into this adapter's own list, so later changes to the caller's list
     * only show after another setItems.
     */
    public void setItems(List<SearchHot> items) {
        if (items != null) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items.clear();
            }
            this.items.addAll(items);
            // The whole list may have changed, so every row is rebound rather than notifying
            // individual changes.
            notifyDataSetChanged();
        }
    }

    public HotSearchAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout root's own layout_* attributes are not
        // applied by the RecyclerView.
        View view = View.inflate(context, R.layout.adapter_hot, null);
        return new HotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // getItemCount pads past items.size(); a padding position is cleared, as its recycled view
        // may have shown a word.
        if (holder instanceof HotViewHolder && position < items.size()) {
            SearchHot item = items.get(position);
            if (item != null) {
                ((HotViewHolder) holder).nameText.setText(item.word);
                // The badge is hidden for a null or empty color, and for any value other than the
                // three below, because a recycled view may still show the badge of an earlier
                // entry.
                if (item.color != null && !item.color.isEmpty()) {
                    //类型：new, hot, selfmade
                    switch (item.color) {
                        case "hot":
                            ((HotViewHolder) holder).typeText.setVisibility(View.VISIBLE);
                            ((HotViewHolder) holder).typeText.setText("热");
                            ((HotViewHolder) holder).typeText.setBackgroundResource(R.drawable.rect_red);
                            break;
                        case "new":
                            ((HotViewHolder) holder).typeText.setVisibility(View.VISIBLE);
                            ((HotViewHolder) holder).typeText.setText("新");
                            ((HotViewHolder) holder).typeText.setBackgroundResource(R.drawable.rect_green);
                            break;
                        case "selfmade":
                            ((HotViewHolder) holder).typeText.setVisibility(View.VISIBLE);
                            ((HotViewHolder) holder).typeText.setText("自制");
                            ((HotViewHolder) holder).typeText.setBackgroundResource(R.drawable.rect_red_ff74);
                            break;
                        default:
                            ((HotViewHolder) holder).typeText.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    ((HotViewHolder) holder).typeText.setVisibility(View.GONE);
                }
                ((HotViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null && v instanceof ViewGroup) {
                            // This relies on the keyword TextView being the first child of the
                            // item layout's root ViewGroup; with any other first child the tap is
                            // silently dropped.
                            if (((ViewGroup) v).getChildCount() > 0) {
                                View keywordView = ((ViewGroup) v).getChildAt(0);
                                if (keywordView instanceof TextView) {
                                    clickListener.onItemClick((TextView) keywordView);
                                }
                            }
                        }
                    }
                });
            }
        } else if (holder instanceof HotViewHolder) {
            ((HotViewHolder) holder).nameText.setText(null);
            ((HotViewHolder) holder).typeText.setVisibility(View.GONE);
            ((HotViewHolder) holder).itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            int size = items.size();
            // Pads to full rows of three: for example, size 4 gives 6 and size 6 gives 6.
            int add = size % 3 == 0 ? 0 : 3 - size % 3;
            return size + add;
        } else {
            return 0;
        }
    }

    public void setClickListener(OnHotItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Caches the views looked up once per inflated layout so binding avoids repeated findViewById
     * calls.
     */
    static class HotViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView typeText;
        private final View itemView;

        public HotViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.text_content);
            typeText = itemView.findViewById(R.id.text_type);
        }
    }

    /**
     * Receives the tapped TextView instead of the entry or its position, so the listener takes the
     * word from the view's text.
     */
    public interface OnHotItemClickListener {
        public void onItemClick(TextView itemView);
    }
}
