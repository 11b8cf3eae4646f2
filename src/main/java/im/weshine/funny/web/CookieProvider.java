package im.weshine.funny.web;

/**
 * What {@link JsWebView} sends with its page: the user agent, a cookie for the page's URL and,
 * when given, a form body that the first load POSTs instead of a GET.
 */
public interface CookieProvider {

    String getUserAgent();

    /** A cookie string (name=value; ...) set for the page's URL before it loads, or null. */
    default String getCookie() {
        return null;
    }

    /** A url-encoded body for the first load (POST), or null to load with GET. */
    default String getPostParams() {
        return null;
    }
}
