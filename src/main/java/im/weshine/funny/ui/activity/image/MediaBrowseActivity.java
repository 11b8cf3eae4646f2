/*
 * Full-screen pager for browsing a post's images that opens a share dialog for the image on
 * screen. start packs a JSBigImage under "images_bean". initData turns its images into the
 * adapter's URL list, moves to the starting page and logs an entry event keyed by the post id. The
 * page listener keeps currentIndex and the position label in step with swipes. onResume and
 * onPause pair page start and end calls to two analytics services. The share dialog offers report
 * only when the bean has a non-blank gallery id.
 */
package im.weshine.funny.ui.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.JSBigImage;
import im.weshine.funny.bean.JSShare;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.adapter.BigImagePagerAdapter;
import im.weshine.funny.ui.dialog.ShareDialog;

import java.util.ArrayList;
import java.util.Properties;

public class MediaBrowseActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;

    private TextView positionText;
    private View moreButton;
    private View backButton;

    private ArrayList<String> imageUrls;
    private JSBigImage imageBean;
    private String postId;

    private int currentIndex = 0;

    private BigImagePagerAdapter adapter;

    public static void start(Context context, JSBigImage image) {
        Intent intent = new Intent(context, MediaBrowseActivity.class);
        intent.putExtra("images_bean", image);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.scale_in, 0);
        super.onCreate(savedInstanceState);

        // Hides the status bar so the images use the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media_browse);
        // This has to come before initData, which sets positionText.
        initViews();

        initData();
        initListeners();
    }

    private void initViews() {
        positionText = findViewById(R.id.text_position);
        viewPager = findViewById(R.id.view_pager);
        moreButton = findViewById(R.id.btn_more);
        backButton = findViewById(R.id.btn_back);
    }

    private void initData() {
        imageBean = (JSBigImage) getIntent().getSerializableExtra("images_bean");
        if (imageBean != null) {
            postId = imageBean.galleryId;
            currentIndex = imageBean.index;
            // The label is 1-based and the int sum comes first: index 0 of four images shows
            // "1/4".
            positionText.setText(currentIndex + 1 + "/" + imageBean.images.size());
            imageUrls = new ArrayList<>();
            for (JSBigImage.Image image : imageBean.images) {
                imageUrls.add(image.imageUrl);
            }
        }else{
            // finish does not return from initData, so the adapter setup below still runs with
            // imageUrls left null.
            finish();
        }

        adapter = new BigImagePagerAdapter(this, imageUrls);
        viewPager.setAdapter(adapter);

        // The pager starts on page 0, so only a positive index that the adapter can show needs
        // setCurrentItem.
        if (currentIndex > 0 && currentIndex < adapter.getCount()) {
            viewPager.setCurrentItem(currentIndex);
        }

        Properties prop = new Properties();
        // An absent gallery id is logged as an empty string, because Properties, being a
        // Hashtable, throws on a null value.
        prop.setProperty("帖子id", postId != null ? postId : "");
        StatService.trackCustomKVEvent(GifApplication.getInstance(), "进入帖子图片浏览页", prop);
    }

    private void initListeners() {

        moreButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentIndex tracks the visible page, though the share dialog reads the pager's
                // current item directly.
                currentIndex = position;

                if (imageUrls != null) {
                    positionText.setText(position + 1 + "/" + imageUrls.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("post_image_preview");
        StatService.trackBeginPage(GifApplication.getInstance(), "套图浏览页");
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("post_image_preview");
        StatService.trackEndPage(GifApplication.getInstance(), "套图浏览页");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_more:
                // Builds the share options fresh on each tap, covering the four share targets and
                // saving to storage.
                ShareDialog shareDialog = new ShareDialog(MediaBrowseActivity.this);
                JSShare shareBean = new JSShare(true);

                shareBean.type = "image";

                shareBean.list = new ArrayList<String>();
                shareBean.list.add("QQ");
                shareBean.list.add("WeChatSession");
                shareBean.list.add("WeChatTimeline");
                shareBean.list.add("QZone");
                shareBean.list.add("store");
                // Report appears only for a non-blank post id, which then becomes the report
                // target; an id of only spaces counts as absent.
                if (postId != null && !postId.trim().isEmpty()) {
                    shareBean.list.add("report");
                    shareBean.data.reportId = postId;
                }

                shareBean.data.type = "image";
                // The shared URL comes from the pager's current item, so it is the image on screen
                // when the button is tapped.
                shareBean.data.url = imageBean.images.get(viewPager.getCurrentItem()).imageUrl;

                shareDialog.updateShare(shareBean, null);
                shareDialog.show();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the scale-out exit animation that pairs with the scale-in entry set in onCreate.
        overridePendingTransition(0, R.anim.scale_out);
    }
}
