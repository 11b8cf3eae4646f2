/*
 * Shows a list of image paths as swipeable full-screen pages, each page a zoomable Fresco view.
 * instantiateItem inflates the view, adds it to the pager, gives it a hierarchy (300 ms fade,
 * fit-center scaling, a loading drawable as progress bar) and, for a non-empty path, a controller.
 * Animated images are started in two places. The load listener starts one only if its page is the
 * current one when it finishes. setPrimaryItem starts the one on the page becoming current.
 * currentPosition, written by setPrimaryItem and read by the listeners, connects the two.
 */
package im.weshine.funny.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

import im.weshine.funny.R;
import im.weshine.funny.util.StringUtils;
import im.weshine.funny.ui.custom.drawable.LoadingDrawable;
import im.weshine.funny.ui.custom.frescozoom.zoomable.ZoomableDraweeView;

import java.util.ArrayList;

public class BigImagePagerAdapter extends PagerAdapter {
    private ArrayList<String> images;
    private Context context;
    /**
     * Last position passed to setPrimaryItem. It starts at 0, so page 0's animation starts as soon
     * as it loads, even before the pager reports a primary item.
     */
    private int currentPosition;
    public BigImagePagerAdapter(Context context, ArrayList<String> images){
        this.context = context;
        this.images = images;
    }
    @Override
    public int getCount() {
        return images==null?0:images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated view itself as the page key, so identity comparison
        // is enough to match a key to its view.
        return view == o;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Covers an animated image that finished loading while its page was not current: its
        // listener skipped starting it, so it is started here when the page is shown.
        if(object instanceof ZoomableDraweeView) {
            DraweeController controller = ((ZoomableDraweeView) object).getController();
            if(controller != null) {
                Animatable animatable = controller.getAnimatable();
                if (animatable != null && !animatable.isRunning()) {
                    animatable.start();
                }
            }
        }
        currentPosition = position;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ZoomableDraweeView draweeView = (ZoomableDraweeView) View.inflate(this.context, R.layout.adapter_big_image, null);
        container.addView(draweeView);
        String imagePath = images.get(position);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(this.context.getResources())
                .setFadeDuration(300)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new LoadingDrawable())
                .build();
        draweeView.setHierarchy(hierarchy);


        // A null or empty path leaves the view with a hierarchy but no controller;
        // setPrimaryItem's controller null check then skips that page.
        if(!StringUtils.isNullOrEmpty(imagePath)) {
            Uri uri = Uri.parse(imagePath);
            BaseControllerListener postControllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    // Example: if page 2 finishes loading while page 0 is current, nothing starts;
                    // when the user swipes to page 2, setPrimaryItem starts it instead.
                    if (animatable != null && currentPosition == position) {
                        //start auto-play for animated image
                        animatable.start();
                    }
                }
            };
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(uri).setControllerListener(postControllerListener);
            draweeView.setController(controllerBuilder.build());
            return draweeView;
        }
        return draweeView;
    }

}
