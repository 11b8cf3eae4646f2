/*
 * Full-screen pager that shows a set of images from a chosen starting image, keeps a position
 * label in step with swipes, and lets the user share the current image or open its link page.
 * start packs a JSBigImage under the "images" extra. When initData finds that bean, it rebuilds
 * the URL list from the bean's images and takes the starting index from it. currentIndex is
 * written by initData and the page listener and read by onClick and shareImage, so it decides
 * which image every action uses. Page-start and page-end analytics calls are paired in onResume
 * and onPause.
 */
package im.weshine.funny.ui.activity.image;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.bean.JSBigImage;
import im.weshine.funny.bean.ShareContent;
import im.weshine.funny.net.ApiConfig;
import im.weshine.funny.share.ShareUtil;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.activity.WebViewActivity;
import im.weshine.funny.ui.adapter.BigImagePagerAdapter;
import im.weshine.funny.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BigImageActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;

    private ArrayList<String> imageUrls;
    private JSBigImage imageBean;

    private TextView wechatButton;
    private TextView detailButton;
    private TextView qqButton;
    private TextView storeButton;
    private TextView positionText;

    private int currentIndex = 0;

    private BigImagePagerAdapter adapter;

    public static void start(Context context, JSBigImage image) {
        Intent intent = new Intent(context, BigImageActivity.class);
        intent.putExtra("images", image);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the scale-in entry animation; finish applies the matching scale-out on exit.
        overridePendingTransition(R.anim.scale_in, 0);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_big_image);
        // This must run before initData, which writes to positionText.
        initViews();

        initData();
        initListeners();
    }

    private void initViews() {
        wechatButton = findViewById(R.id.text_wechat);
        detailButton = findViewById(R.id.text_detail);
        qqButton = findViewById(R.id.text_qq);
        storeButton = findViewById(R.id.text_store);
        viewPager = findViewById(R.id.view_pager);
        positionText = findViewById(R.id.text_position);
    }

    private void initData() {
        imageUrls = getIntent().getStringArrayListExtra("images");
        imageBean = (JSBigImage) getIntent().getSerializableExtra("images");
        if (imageBean != null) {
            currentIndex = imageBean.index;
            // The label is 1-based, and the int sum is formed before string joining: index 2 of
            // five images gives 2 + 1 = 3, shown as "3/5".
            positionText.setText(currentIndex + 1 + "/" + imageBean.images.size());
            imageUrls = new ArrayList<>();
            for (JSBigImage.Image image : imageBean.images) {
                imageUrls.add(image.imageUrl);
            }
        }

        adapter = new BigImagePagerAdapter(this, imageUrls);
        viewPager.setAdapter(adapter);

        // Page 0 is the pager's default, so only a positive index inside the adapter's count needs
        // an explicit move.
        if (currentIndex > 0 && currentIndex < adapter.getCount()) {
            viewPager.setCurrentItem(currentIndex);
        }
    }

    private void initListeners() {

        wechatButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Updating currentIndex here is what makes the share and detail buttons act on the
                // image now visible.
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
        MobclickAgent.onPageStart("image_preview");
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("image_preview");
        super.onPause();
    }

    @Override
    public void finish() {
        // super.finish runs first, then the exit animation override that pairs with the scale-in
        // set in onCreate.
        super.finish();
        overridePendingTransition(0, R.anim.scale_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_qq:
                // Each share button passes a platform name that shareImage stores in
                // content.platform and reports in the analytics event.
                shareImage("QQ");
                break;

            case R.id.text_wechat:
                shareImage("WeChatSession");
                break;

            case R.id.text_store:
                shareImage("DownloadImage");
                break;

            case R.id.text_detail:
                // Checks the bean, its list, the index range and a null entry in turn; when the
                // image has no link, the tap does nothing.
                if (imageBean != null && imageBean.images != null
                        && currentIndex >= 0 && currentIndex < imageBean.images.size()) {
                    if (imageBean.images.get(currentIndex) != null) {
                        if (!StringUtils.isNullOrEmpty(imageBean.images.get(currentIndex).linkUrl)) {
                            // linkUrl is treated as a path and appended to the API base URL.
                            WebViewActivity.startWithUrl(this, ApiConfig.getBaseUrl() + imageBean.images.get(currentIndex).linkUrl);
                        }
                    }
                }
                break;

            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    private void shareImage(String method) {
        // Does nothing when there is no URL list or currentIndex is past its end.
        if (imageUrls != null && currentIndex < imageUrls.size()) {
            ShareContent content = new ShareContent();
            content.type = "image";
            content.url = imageUrls.get(currentIndex);
            content.platform = method;

            // The share analytics event records the platform and the content type before ShareUtil
            // performs the share.
            HashMap<String, String> map = new HashMap<>();
            map.put("shareMethodType", content.platform);
            map.put("shareContentType", content.type);
            MobclickAgent.onEvent(this, "share_pre", map);

            ShareUtil.shareContent(this, content);
        }
    }
}
