/*
 * Feedback form with name, phone, email and message fields and a submit button, reporting page
 * visits to analytics in onResume and onPause. Its one active behaviour lets the message field
 * scroll its own text inside a scrolling parent: while the field's content overflows, a touch asks
 * the parent not to intercept until the finger lifts.
 */
package im.weshine.funny.ui.activity.setting;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.funny.R;
import im.weshine.funny.ui.activity.BaseActivity;
import im.weshine.funny.ui.custom.listView.RecyclerViewInScroll;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText feedbackEdit;
    private RecyclerViewInScroll recyclerView;
    private TextView submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        nameEdit = findViewById(R.id.edit_name);
        phoneEdit = findViewById(R.id.edit_phone);
        emailEdit = findViewById(R.id.edit_email);
        feedbackEdit = findViewById(R.id.edit_feedback);
        recyclerView = findViewById(R.id.recycle_view);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("feedback");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("feedback");
        super.onResume();
    }

    private void initData() {

    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
        feedbackEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the text can scroll, the parent is told not to intercept so drags move the
                // text, and it is released on ACTION_UP. Returning false lets the field still
                // handle the touch normally, including focus and cursor placement.
                if (v.getId() == R.id.edit_feedback) {
                    if (canScroll(feedbackEdit)) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Compares the laid-out text height with the visible height inside the compound padding.
     * Example: 500 px of text in 300 px gives 200, and any scrollY passes, so it returns true. 200
     * px in 300 px gives -100, and with scrollY 0 the check 0 < -101 fails, so the parent keeps
     * the touch. Equal heights return false at once.
     */
    private boolean canScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        // 控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        // 控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();

        // 控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        if (scrollDifference == 0) {
            return false;
        }

        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

}
