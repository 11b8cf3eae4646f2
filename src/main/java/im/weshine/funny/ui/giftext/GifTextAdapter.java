/*
 * Binds a list of bitmaps into image cells of a RecyclerView. getItemCount treats a null list as
 * empty, and onBindViewHolder skips any position past the end of the list. A click hands the
 * tapped ImageView itself, not its position, to the OnTextClickListener.
 */
package im.weshine.funny.ui.giftext;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import im.weshine.funny.R;

import java.util.ArrayList;

/**
 * Shows a list of bitmaps; item clicks are forwarded with the item's ImageView.
 */
public class GifTextAdapter extends RecyclerView.Adapter {

    private OnTextClickListener listener;
    /**
     * May be null, in which case getItemCount reports 0 and no row is bound.
     */
    private ArrayList<Bitmap> bitmaps;
    private Context context;

    public interface OnTextClickListener {
        void onTextClick(ImageView view);
    }

    static class GifTextViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public GifTextViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_text);
        }
    }

    public GifTextAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row's own layout params are not applied against the
        // RecyclerView.
        View view = View.inflate(context, R.layout.adapter_gif_text, null);
        return new GifTextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (!(holder instanceof GifTextViewHolder)) {
            return;
        }

        // Guards against a bind request whose position lies beyond the current list size.
        if (position >= bitmaps.size()) {
            return;
        }

        Bitmap bitmap = bitmaps.get(position);
        ((GifTextViewHolder) holder).imageView.setImageBitmap(bitmap);

        ((GifTextViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The clicked view is the bound imageView, so the instanceof check passes for
                    // the clicks set here.
                    if (v instanceof ImageView) {
                        listener.onTextClick((ImageView) v);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bitmaps == null ? 0 : bitmaps.size();
    }
}
