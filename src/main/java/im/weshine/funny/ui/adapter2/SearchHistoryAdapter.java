/*
 * Shows recent search keywords held in a SearchHis loaded from UserPrefs with a limit of 10,
 * showing 3 rows while collapsed and up to 10 after expand(). addHistory, clearHistory and each
 * row's remove button change the history, rebind every row and then call updateState. updateState
 * reduces the visible state to 0, 1 or 2 and tells OnHistoryStateListener only when it changes.
 * Changes are written back to UserPrefs only when saveHistory is called.
 */
package im.weshine.funny.ui.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.funny.R;
import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.SearchHis;

/**
 * Search History Adapter
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter {

    private SearchHis<String> history;
    private Context context;
    /**
     * Set only by expand(); nothing in this class sets it back to false, so once expanded the list
     * stays expanded.
     */
    private boolean expanded = false;
    /**
     * Written as a side effect of getItemCount, so it reflects the count from the latest
     * getItemCount call.
     */
    private int visibleCount;
    private OnHistoryItemClickListener itemClickListener;
    private OnHistoryStateListener stateListener;
    /**
     * Starts at 0, which matches an empty history, so loading an empty history raises no state
     * change.
     */
    private int state;

    public void expand() {
        expanded = true;
        // With 3 or fewer entries expanding shows no extra rows, so no rebind or state update is
        // needed.
        if (history != null && history.size() > 3) {
            notifyDataSetChanged();
            updateState();
        }
    }

    public void addHistory(String keyword) {
        // Relies on history being non-null, which the constructor guarantees by calling
        // loadHistory.
        history.addRecent(keyword);
        notifyDataSetChanged();
        updateState();
    }

    public void saveHistory() {
        UserPrefs.saveSearchHistory(history.getItems(), 10);
    }

    public void clearHistory() {
        history.clear();
        notifyDataSetChanged();
        updateState();
    }

    public void loadHistory() {
        history = new SearchHis<>(10, UserPrefs.getSearchHistory(10));
        updateState();
    }

    // States: 0 = no history, 1 = collapsed with more entries hidden, 2 = everything shown
    private void updateState() {
        // Example: 5 entries collapsed gives getItemCount 3 with size 5, so state 1; after expand
        // getItemCount is 5, so state 2; with 2 entries none of the branches match and the default
        // 2 stays.
        int newState = 2;
        if (history.size() <= 0) {
            newState = 0;
        } else if (getItemCount() == 3 && history.size() > 3) {
            newState = 1;
        } else if (getItemCount() > 3) {
            newState = 2;
        }
        if (newState != state) {
            state = newState;
            if (stateListener != null) {
                stateListener.onStateChanged(state);
            }
        }
    }

    public int getState() {
        return state;
    }

    public SearchHistoryAdapter(Context context) {
        this.context = context;
        // Loading happens before any listener can be registered, so the initial state is not
        // reported; callers read it through getState.
        loadHistory();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.adapter_history, null);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HistoryViewHolder) {
            ((HistoryViewHolder) holder).contentText.setText(history.getItem(position));
            ((HistoryViewHolder) holder).contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null && v instanceof TextView) {
                        itemClickListener.onItemClick((TextView) v);
                    }
                }
            });
            ((HistoryViewHolder) holder).removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time; notifyDataSetChanged then rebinds
                    // the rows so each remove button captures its new position.
                    history.removeAt(position);
                    notifyDataSetChanged();
                    updateState();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (history == null) {
            return 0;
        }
        int count = history.size();
        if (!expanded) {
            // Example: 7 entries give 3 rows collapsed and 7 expanded; 12 entries expanded give
            // 10.
            visibleCount = count >= 3 ? 3 : count;
        } else {
            visibleCount = count >= 10 ? 10 : count;
        }
        return visibleCount;
    }

    public void setItemClickListener(OnHistoryItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public void setStateListener(OnHistoryStateListener stateListener) {
        this.stateListener = stateListener;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView contentText;
        private final ImageView removeButton;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.text_content);
            removeButton = itemView.findViewById(R.id.btn_remove_item);
        }
    }

    public interface OnHistoryItemClickListener {
        public void onItemClick(TextView itemView);
    }

    public interface OnHistoryStateListener {
        public void onStateChanged(int newState);
    }
}
