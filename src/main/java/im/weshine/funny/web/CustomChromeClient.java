package im.weshine.funny.web;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Passes progress and title to the host's {@link WebCallbacks} and HTML file inputs to its chooser. */
public class CustomChromeClient extends WebChromeClient {

    /** Opens a chooser for an HTML file input and answers {@code uploadMsg} with the picked files. */
    public interface FileChooserListener {
        void onShowFileChooser(ValueCallback<Uri[]> uploadMsg);
    }

    private final WebCallbacks callbacks;
    private final FileChooserListener fileChooserListener;

    public CustomChromeClient(WebCallbacks callbacks, FileChooserListener fileChooserListener) {
        this.callbacks = callbacks;
        this.fileChooserListener = fileChooserListener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        callbacks.onProgressChanged(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        callbacks.onReceivedTitle(view, title);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (fileChooserListener == null) {
            return false;
        }
        fileChooserListener.onShowFileChooser(filePathCallback);
        return true;
    }
}
