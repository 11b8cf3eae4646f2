package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import im.weshine.funny.R;
import im.weshine.funny.bean.CustomGalleryBean;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PostActivity;
import im.weshine.funny.ui.activity.multifileselector.CustomGalleryActivity;
import im.weshine.funny.ui.gallery.GalleryAdapter;

/** J12: the picker lists the device's media by folder, keeps what was selected, selects up to the maximum and hands the selection back. */
@RunWith(DeviceRunner.class)
public class GalleryPickerTest {

    static Intent started;

    static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgQueue).performClick();
    }

    /** The picker the caller started, shown, with the device's media listed. */
    static CustomGalleryActivity pickerStartedBy(Activity caller) throws Exception {
        started = shadowOf(caller).getNextStartedActivityForResult().intent;
        final CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, started).setup().get();
        final RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycle_view);
        DeviceMedia.waitFor(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0);
        return gallery;
    }

    @Test
    public void listsFoldersKeepsSelectionStopsAtMaxAndReturnsIt() throws Exception {
        DeviceMedia.install();
        File c = DeviceMedia.image("Pictures/Shots", "c.png", "png", 8, 6, 10);
        File b = DeviceMedia.image("DCIM/Camera", "b.gif", "gif", 8, 6, 20);
        File a = DeviceMedia.image("DCIM/Camera", "a.png", "png", 8, 6, 30);
        DeviceMedia.video("Movies", "v.mp4", 5000, 40);

        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        CustomGalleryBean earlier = new CustomGalleryBean();
        earlier.name = earlier.path = c.getPath();
        ArrayList<CustomGalleryBean> selected = new ArrayList<>();
        selected.add(earlier);
        CustomGalleryActivity.startForResult(post, 2, 12232, selected);
        CustomGalleryActivity gallery = pickerStartedBy(post);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycle_view);
        GalleryAdapter adapter = (GalleryAdapter) grid.getAdapter();

        // newest first: v (video, 5 s), a, b (GIF), c; c comes back selected as number 1
        assertEquals(4, adapter.getItemCount());
        assertEquals(2, adapter.getItem(0).mediaId);
        assertEquals(5000, adapter.getItem(0).size);
        assertEquals(1, adapter.getItem(2).mediaId);
        assertEquals(c.getPath(), adapter.getItem(3).name);
        assertEquals(1, adapter.getItem(3).selectedIndex);

        // folders: all, Movies, Camera, Shots; a folder shows its own items
        RecyclerView folders = (RecyclerView) gallery.findViewById(R.id.recycle_view_path);
        assertEquals(4, folders.getAdapter().getItemCount());
        gallery.findViewById(R.id.btn_path).performClick();
        DeviceMedia.waitFor(() -> folders.getChildCount() == 4);
        folders.findViewHolderForAdapterPosition(2).itemView.performClick();
        DeviceMedia.waitFor(() -> adapter.getItemCount() == 2);
        assertEquals("Camera", ((TextView) gallery.findViewById(R.id.btn_path)).getText().toString());
        assertEquals(View.GONE, folders.getVisibility());
        assertEquals(a.getPath(), adapter.getItem(0).name);

        // a becomes number 2; b would be a third, past the maximum of 2
        tap(grid, 0);
        assertEquals(2, adapter.getItem(0).selectedIndex);
        tap(grid, 1);
        assertEquals(-1, adapter.getItem(1).selectedIndex);
        DeviceMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("最多选择2项哟～", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(2/2)", ((TextView) gallery.findViewById(R.id.btn_done)).getText().toString());

        gallery.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        ArrayList<CustomGalleryBean> all = result.getParcelableArrayListExtra("all");
        assertEquals(2, all.size());
        assertEquals(c.getPath(), all.get(0).name);
        assertEquals(a.getPath(), all.get(1).name);

        // the post takes the selection: two items and the add cell
        shadowOf(post).receiveResult(started, Activity.RESULT_OK, result);
        RecyclerView media = (RecyclerView) post.findViewById(R.id.recycle_view);
        assertEquals(3, media.getAdapter().getItemCount());
    }
}
