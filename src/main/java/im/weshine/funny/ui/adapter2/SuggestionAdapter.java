/*
 * Shows one of two row sets in the same list: a sorted set of search suggestions from setItems, or
 * two action rows built by setKeyword from a typed keyword. Both modes share the items list and
 * the keyword field: setItems clears the keyword, and setKeyword replaces the items.
 * getItemViewType uses the keyword and the list to choose the special two-row layout. Plain rows
 * report their displayed text through onSearch. Action rows report the raw keyword through
 * onSearch for the first row and onCreateGif for the second.
 */
package im.weshine.funny.ui.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.SearchSugg;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Suggestion Adapter
 */
public class SuggestionAdapter extends RecyclerView.Adapter {

    /**
     * View type values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final static int TYPE_DEFAULT = 2;
    private final static int TYPE_GO_MAGIC = 1;
    private Context context;
    private ArrayList<SearchSugg> items;
    private OnSuggestionClickListener listener;
    /**
     * Non-null only between a setKeyword call and the next non-empty setItems call; it marks
     * keyword mode.
     */
    private String keyword;

    public void setItems(ArrayList<SearchSugg> items) {
        // A null or empty list is ignored, so whatever rows were shown before, including keyword
        // rows, remain.
        if (items != null && !items.isEmpty()) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items.clear();
            }
            // Clearing the keyword switches getItemViewType back to the plain layout for the new
            // suggestions.
            keyword = null;
            SearchSugg[] suggestions = new SearchSugg[items.size()];
            items.toArray(suggestions);
            // Sorts by SearchSugg's natural ordering, so the display order does not depend on the
            // order the caller passed.
            Arrays.sort(suggestions);
            for (SearchSugg sugg : suggestions) {
                this.items.add(sugg);
            }
            notifyDataSetChanged();
        }
    }

    public SuggestionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_GO_MAGIC:
                view = View.inflate(context, R.layout.adapter_tips_go_magic, null);
                return new TipsGoMagicViewHolder(view);
            case TYPE_DEFAULT:
                view = View.inflate(context, R.layout.adapter_tips, null);
                return new TipsViewHolder(view);
            default:
                view = View.inflate(context, R.layout.adapter_tips, null);
                return new TipsViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Plain rows report the row's text as shown, which is the suggestion name set just above.
        if (holder instanceof TipsViewHolder) {
            ((TipsViewHolder) holder).contentText.setText(items.get(position).name);
            ((TipsViewHolder) holder).contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && v instanceof TextView) {
                        CharSequence text = ((TextView) v).getText();
                        listener.onSearch(text == null ? null : text.toString());
                    }
                }
            });
        } else if (holder instanceof TipsGoMagicViewHolder) {
            ((TipsGoMagicViewHolder) holder).contentText.setText(items.get(position).name);
            // Position 0 is the gif_about row and position 1 the create_gif row, matching the
            // order setKeyword adds them.
            String title = position == 0 ? "直接搜索" : "神配图";
            ((TipsGoMagicViewHolder) holder).titleText.setText(title);
            ((TipsGoMagicViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Both actions pass the stored keyword rather than the formatted row text.
                        if (position == 0) {
                            listener.onSearch(keyword);
                        } else {
                            listener.onCreateGif(keyword);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the two entries setKeyword builds use the magic layout (setItems clears the
        // keyword), while the gif_about format string contains the keyword.
        if (items != null && !items.isEmpty() && keyword != null && items.size() == 2) {
            SearchSugg item = items.get(0);
            if (item != null && item.name != null && item.name.contains(keyword)) {
                return TYPE_GO_MAGIC;
            }
        }
        return TYPE_DEFAULT;
    }

    @Override
    public int getItemCount() {
        // Returns 0 both before any data is set and for an empty list.
        return items != null && !items.isEmpty() ? items.size() : 0;
    }

    public void setListener(OnSuggestionClickListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        // A null or blank keyword is ignored; otherwise the keyword is stored untrimmed, so
        // surrounding spaces reach the listener as typed.
        if (keyword != null && !keyword.trim().isEmpty()) {
            this.keyword = keyword;
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
            SearchSugg searchItem = new SearchSugg();
            // Each row's text comes from a string resource formatted with the keyword;
            // getItemViewType checks that the first row's text contains the keyword before it uses
            // the action layout.
            searchItem.name = String.format(GifApplication.getInstance().getResources().getString(R.string.gif_about), this.keyword);
            items.add(searchItem);
            SearchSugg createItem = new SearchSugg();
            createItem.name = String.format(GifApplication.getInstance().getResources().getString(R.string.create_gif), this.keyword);
            items.add(createItem);
            notifyDataSetChanged();
        }

    }

    static class TipsGoMagicViewHolder extends RecyclerView.ViewHolder {

        private final TextView contentText;
        private final TextView titleText;
        private final View itemView;

        public TipsGoMagicViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            contentText = itemView.findViewById(R.id.text_content);
            titleText = itemView.findViewById(R.id.text_title);
        }
    }

    static class TipsViewHolder extends RecyclerView.ViewHolder {

        private final TextView contentText;

        public TipsViewHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.text_content);
        }
    }

    public interface OnSuggestionClickListener {
        public void onSearch(String tips);

        public void onCreateGif(String tips);
    }
}
