/*
 * Shows share targets, one row per entry of the type list passed to setData. Named built-in types
 * map to indexes 0 to 7 of the parallel iconIds and labels arrays. A numeric type string instead
 * points into the platforms list, whose entries supply their own title, icon URI and callback.
 * onBindViewHolder packs both cases into one int, clears the row and then fills it. A tap reports
 * the adapter position with false for built-in rows, or the platform index with true and the
 * platform's callback.
 */
package im.weshine.funny.ui.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSShare;
import im.weshine.funny.util.ImageUtils;

import java.util.List;

public class ShareAdapter extends RecyclerView.Adapter {

    private List<String> shareTypes;
    /**
     * Indexed by the numeric share type strings; may be null, in which case numeric rows stay
     * blank.
     */
    private List<JSShare.Platform> platforms;
    private Context context;
    private OnShareClickListener listener;
    /**
     * Parallel to labels: one index picks both the icon and the label of a built-in target.
     */
    private int[] iconIds = new int[]{
            R.drawable.wechat_share_white,
            R.drawable.frind_share_white,
            R.drawable.qq_share_white,
            R.drawable.qzone_share_white,
            R.drawable.weibo_share_white,
            R.drawable.ding_share_white,
            R.mipmap.store_pic,
            R.mipmap.store_video
    };
    private String[] labels = new String[]{
            "微信", "朋友圈", "QQ", "Qzone", "微博", "钉钉", "保存图片", "保存视频"
    };

    public ShareAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.adapter_share2, null);
        return new ShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Encoding: 0 or more is a table index, -1 shows nothing, and -2 or less stands for
        // platform index p stored as -(p + 2).
        int realPosition = 0;
        if (holder instanceof ShareViewHolder) {
            if (position < shareTypes.size()) {
                String type = shareTypes.get(position);
                switch (type) {
                    case "WeChatSession":
                        realPosition = 0;
                        break;
                    case "WeChatTimeline":
                        realPosition = 1;
                        break;
                    case "QQ":
                        realPosition = 2;
                        break;
                    case "QZone":
                        realPosition = 3;
                        break;
                    case "WeiBo":
                        realPosition = 4;
                        break;
                    case "DingTalk":
                        realPosition = 5;
                        break;
                    case "DownloadImage":
                        realPosition = 6;
                        break;
                    case "DownloadVideo":
                        realPosition = 7;
                        break;
                    default:
                        try {
                            // Example: type "0" gives -2 and "3" gives -5; a non-numeric string
                            // such as "abc" throws and falls back to -1.
                            int platformIndex = Integer.parseInt(type);
                            realPosition = -(platformIndex + 2);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            realPosition = -1;
                        }
                        break;
                }
            } else {
                realPosition = -1;
            }

            // Cleared first, so a recycled row with nothing to show keeps no earlier share target.
            ((ShareViewHolder) holder).titleText.setText(null);
            ((ShareViewHolder) holder).iconView.setImageURI((String) null);
            ((ShareViewHolder) holder).iconView.setOnClickListener(null);
            if (realPosition >= 0) {
                ((ShareViewHolder) holder).titleText.setText(labels[realPosition]);
                // The icon is loaded from the drawable resource through ImageUtils, using a
                // resource URI string.
                ImageUtils.setImageUriString(((ShareViewHolder) holder).iconView, ImageUtils.getResourceUriString(iconIds[realPosition]));
                ((ShareViewHolder) holder).iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // For built-in targets the adapter position is reported, so the
                            // listener maps it back through its own type list.
                            listener.onShareClick(position, false, null);
                        }
                    }
                });
            } else if (realPosition < -1 && platforms != null) {
                // Undoes the encoding: -(-5) - 2 gives platform index 3.
                final int platformIndex = -realPosition - 2;
                // An index outside the platforms list leaves the row cleared, as it was before
                // this branch.
                if (platformIndex < platforms.size() && platformIndex >= 0) {
                    final JSShare.Platform platform = platforms.get(platformIndex);
                    if (platform != null) {
                        ((ShareViewHolder) holder).titleText.setText(platform.title);
                        ((ShareViewHolder) holder).iconView.setImageURI(platform.icon);
                        ((ShareViewHolder) holder).iconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // Reports the platform's index with isPlatform true and the
                                    // platform's callback value.
                                    listener.onShareClick(platformIndex, true, platform.callback);
                                }
                            }
                        });
                    }
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return shareTypes == null ? 0 : shareTypes.size();
    }

    /**
     * Both lists are replaced together, since numeric share types index into the platforms list
     * given in the same call.
     */
    public void setData(List<String> shareTypes, List<JSShare.Platform> platforms) {
        this.shareTypes = shareTypes;
        this.platforms = platforms;
        notifyDataSetChanged();
    }

    public void setListener(OnShareClickListener listener) {
        this.listener = listener;
    }

    public interface OnShareClickListener {
        public void onShareClick(int position, boolean isPlatform, String callback);
    }

    static class ShareViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final SimpleDraweeView iconView;

        public ShareViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_content);
            iconView = itemView.findViewById(R.id.image_icon);
        }
    }
}
