/*
 * Backs a RecyclerView list of gallery folders from GalleryPathBean entries. Each row shows a 50dp
 * cover from coverPath, the folderName and the item count. A tap anywhere on the row passes its
 * position to the OnPathClickListener. setPaths replaces the whole list and posts a refresh
 * through ThreadUtils.postToMain.
 */
package im.weshine.funny.ui.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.funny.R;
import im.weshine.funny.bean.GalleryPathBean;
import im.weshine.funny.share.BackgroundTask;
import im.weshine.funny.util.ImageUtils;
import im.weshine.funny.util.ScreenUtils;
import im.weshine.funny.util.ThreadUtils;

import java.util.ArrayList;

public class GalleryPathAdapter extends RecyclerView.Adapter {


    public interface OnPathClickListener{
        void onPathClicked(int position);
    }

    /**
     * Backing list, never reassigned and only cleared and refilled by setPaths.
     */
    private ArrayList<GalleryPathBean> paths = new ArrayList<>();

    private OnPathClickListener listener;

    class PathViewHolder extends RecyclerView.ViewHolder{
        SimpleDraweeView image;
        TextView pathText;
        TextView sizeText;
        View root;
        ImageView selectImage;

        public PathViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imgQueue);
            selectImage = itemView.findViewById(R.id.image_select);
            pathText = itemView.findViewById(R.id.text_path);
            sizeText = itemView.findViewById(R.id.text_size);
            // root is the whole inflated row, so the click target covers every child view.
            root = itemView;
        }
    }

    private LayoutInflater inflater;
    private final Context context;

    public GalleryPathAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row root's layout params are not resolved against the
        // RecyclerView.
        View view = inflater.inflate(R.layout.gallery_path_item, null);
        return new PathViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PathViewHolder){
            GalleryPathBean bean = paths.get(position);
            // A null entry returns early, leaving the recycled row showing its previous folder.
            if (bean == null) return;

            ImageUtils.setResizedImageUri(((PathViewHolder) holder).image,
                    ImageUtils.toUri(bean.coverPath),
                    ScreenUtils.dpToPx(50.0F),
                    ScreenUtils.dpToPx(50.0F));
            ((PathViewHolder) holder).pathText.setText(bean.folderName);
            ((PathViewHolder) holder).sizeText.setText(String.valueOf(bean.count));

            ((PathViewHolder) holder).root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        // The position captured at bind time is passed, so the listener indexes
                        // into the list order last set by setPaths.
                        listener.onPathClicked(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public void setPaths(ArrayList<GalleryPathBean> paths){
        // A null argument makes addAll throw after the clear, leaving the list empty; the
        // exception is printed and the refresh is still posted.
        try {
            this.paths.clear();
            this.paths.addAll(paths);
        } catch (Exception e){
            e.printStackTrace();
        }
        ThreadUtils.postToMain(new BackgroundTask() {
            @Override
            protected void doWork() {
                GalleryPathAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void setOnPathClickListener(OnPathClickListener listener){
        this.listener = listener;
    }
}
