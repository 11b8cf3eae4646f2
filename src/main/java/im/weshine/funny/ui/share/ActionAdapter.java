/*
 * Shows a row of action buttons, one per entry of the action type list passed to setActions. Each
 * known type string is mapped to an index into the parallel iconIds and labels arrays, and that
 * index picks the row's icon and label. A tap reports only the adapter position, so the listener
 * must look the action up in its own list. An unknown type yields an empty row with no click
 * handler.
 */
package im.weshine.funny.ui.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.funny.R;

import java.util.List;

public class ActionAdapter extends RecyclerView.Adapter {

    private List<String> actions;
    private Context context;
    private OnActionClickListener listener;
    /**
     * Parallel to labels: the same index in both arrays describes one action, so they must be kept
     * in step when entries are added or reordered.
     */
    private int[] iconIds = new int[]{
            R.drawable.download_image,
            R.drawable.store_video,
            R.drawable.download_video,
            R.drawable.report,
            R.drawable.store_gif_black,
            R.drawable.store
    };
    private String[] labels = new String[]{
            "保存图片", "保存视频", "保存视频", "举报", "保存图片", "保存"
    };

    public ActionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.adapter_share2, null);
        return new ActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Index into iconIds and labels; -1 marks a row that shows nothing.
        int realPosition = 0;
        if (holder instanceof ActionViewHolder) {
            // Guards against a position beyond the list, which leaves the row cleared instead of
            // throwing.
            if (position < actions.size()) {
                String type = actions.get(position);
                //保存，举报
                switch (type) {
                    case "DownloadImage":
                        // 保存图片
                        realPosition = 0;
                        break;
                    case "DownloadVideo":
                        //保存视频
                        realPosition = 1;
                        break;
                    case "StoreVideo":
                        //保存视频
                        realPosition = 2;
                        break;
                    case "report":
                        //举报
                        realPosition = 3;
                        break;
                    case "store":
                        //保存
                        realPosition = 5;
                        break;
                    default:
                        realPosition = -1;
                        break;
                }
            } else {
                realPosition = -1;
            }

            // Rows with -1 are cleared, so a recycled row neither shows nor fires an old action.
            if (realPosition >= 0) {
                ((ActionViewHolder) holder).titleText.setText(labels[realPosition]);
                ((ActionViewHolder) holder).iconView.setImageResource(iconIds[realPosition]);
                ((ActionViewHolder) holder).iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Passes the adapter position, not the table index, so the listener
                            // indexes its own action list with it.
                            listener.onActionClick(position);
                        }
                    }
                });
            } else {
                ((ActionViewHolder) holder).titleText.setText(null);
                ((ActionViewHolder) holder).iconView.setImageDrawable(null);
                ((ActionViewHolder) holder).iconView.setOnClickListener(null);
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, so onBindViewHolder never runs against a null actions list.
        return actions == null ? 0 : actions.size();
    }

    public void setActions(List<String> actions) {
        // Stores the caller's list itself, so later changes to it show after the next notify call.
        this.actions = actions;
        notifyDataSetChanged();
    }

    public void setListener(OnActionClickListener listener) {
        this.listener = listener;
    }

    public interface OnActionClickListener {
        public void onActionClick(int position);
    }

    /**
     * Caches the label and icon views looked up once per inflated row.
     */
    static class ActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final SimpleDraweeView iconView;

        public ActionViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_content);
            iconView = itemView.findViewById(R.id.image_icon);
        }
    }
}
