/*
 * A WebView subclass with the two usual constructors, one for code and one for inflation from
 * layout attributes.
 */
package im.weshine.funny.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view {@link JsWebView} holds. */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
