package im.weshine.funny.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import im.weshine.funny.R;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.ui.activity.PostActivity;

/** The post's refusals: no media (with or without text) and the read permission denied. */
@RunWith(DeviceRunner.class)
public class PostRulesTest {

    static String toastAfterSubmit(String text) throws Exception {
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.edit_content)).setText(text);
        post.findViewById(R.id.btn_submit).performClick();
        DeviceMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(post.getSupportFragmentManager().findFragmentByTag("show_upload_progress"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void postWithoutMediaIsRefused() throws Exception {
        assertEquals("请导入图片或视频呦~", toastAfterSubmit(" "));
        ShadowToast.reset();
        assertEquals("至少选择一个视频或一张图片哟~", toastAfterSubmit("只有文字"));
    }

    @Test
    public void readPermissionDeniedOpensNoGallery() throws Exception {
        PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
        RecyclerView media = (RecyclerView) post.findViewById(R.id.recycle_view);
        DeviceMedia.waitFor(() -> media.getChildCount() == 1);
        media.getChildAt(0).performClick();
        String[] asked = shadowOf(post).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);

        post.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        DeviceMedia.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("缺少外部存储空间读写权限，无法读取媒体信息", ShadowToast.getTextOfLatestToast());
        // only the system's permission request was started, no gallery
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(post).getNextStartedActivity().getAction());
        assertNull(shadowOf(post).getNextStartedActivity());
    }
}
