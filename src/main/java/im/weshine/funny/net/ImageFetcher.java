/*
 * Network fetcher for the Fresco image pipeline that downloads each image with HttpURLConnection
 * on a pool of background threads. fetch queues performFetch on the executor and registers a
 * cancellation hook on the producer context. performFetch opens the connection through
 * openWithRedirects, hands the body stream to the pipeline callback, then closes everything.
 * openWithRedirects follows a redirect only when it switches scheme, up to five hops, and turns
 * any other non-2xx status into an IOException that reaches callback.onFailure.
 */
package im.weshine.funny.net;

import android.net.Uri;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ImageFetcher extends BaseNetworkFetcher<FetchState> {

    /**
     * Runs every download; the public constructor gives it three worker threads, while the
     * package-private constructor takes an executor from the caller.
     */
    private final ExecutorService executor;

    public ImageFetcher() {
        this(Executors.newFixedThreadPool(3));
    }

    ImageFetcher(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(final FetchState fetchState, final NetworkFetcher.Callback callback) {
        // Returns at once while the download runs on an executor thread; the Future is kept so a
        // cancellation request can withdraw it.
        final Future future = executor.submit(new Runnable() {
            @Override
            public void run() {
                performFetch(fetchState, callback);
            }
        });
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                // cancel(false) never interrupts a running download. onCancellation is reported
                // only when cancel returns true, so a fetch that has already completed is not
                // reported as cancelled.
                if (future.cancel(false)) {
                    callback.onCancellation();
                }
            }
        });
    }

    void performFetch(FetchState fetchState, NetworkFetcher.Callback callback) {
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            // Allows up to five scheme-changing redirects before giving up.
            urlConnection = openWithRedirects(fetchState.getUri(), 5);
            if (urlConnection != null) {
                is = urlConnection.getInputStream();
                // The stream is closed in the finally block as soon as this returns, so the
                // callback must read the whole body synchronously; a content length of -1 means
                // the server did not send one.
                callback.onResponse(is, urlConnection.getContentLength());
            }
        } catch (IOException e) {
            // Covers both transport errors and the status errors thrown by openWithRedirects.
            callback.onFailure(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) { /* ignore */ }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private HttpURLConnection openWithRedirects(Uri uri, int redirectsRemaining)
            throws IOException {
        HttpURLConnection urlConnection = openConnection(uri);

        // getResponseCode sends the request, so the status is known before any body is read.
        final int status = urlConnection.getResponseCode();
        if (!isSuccessCode(status)) {
            if (!isRedirectCode(status)) {
                urlConnection.disconnect();
                throw new IOException(String.format("Image URL %s returned HTTP code %d",
                        uri.toString(), status));
            }

            String location = urlConnection.getHeaderField("Location");
            // The redirect response is disconnected before anything is followed; the next hop
            // opens a new connection.
            urlConnection.disconnect();
            Uri url = (location == null) ? null : Uri.parse(location);
            String originalScheme = uri.getScheme();

            // Same-scheme redirects are followed by HttpURLConnection itself; only scheme changes are followed here.
            if (redirectsRemaining > 0 && url != null &&
                    !url.getScheme().equals(originalScheme)) {
                // Example: an http URL answering 301 with an https Location recurses with 4 hops
                // left. The fifth such hop recurses with 0, and a sixth scheme-changing redirect
                // then fails with the too-many-redirects message.
                urlConnection = openWithRedirects(url, redirectsRemaining - 1);
            } else {
                // A redirect with no Location header, or one that keeps the same scheme, also
                // lands here and gets the second message unless the hop count is already 0.
                String message = (redirectsRemaining == 0)
                        ? format("URL %s follows too many redirects", uri.toString())
                        : format("URL %s returned %d without a valid redirect",
                                uri.toString(), status);
                throw new IOException(message);
            }
        }

        // Reached only on a 2xx status, either from this call or from a deeper recursive one.
        return urlConnection;
    }

    static HttpURLConnection openConnection(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        return (HttpURLConnection) url.openConnection();
    }

    private static boolean isSuccessCode(int status) {
        // Any 2xx counts; for example, 204 passes and its empty body goes to the callback.
        return (status >= 200 && status < 300);
    }

    private static boolean isRedirectCode(int status) {
        // Accepts 300, 301, 302, 303, 307 and 308. A 304 is not treated as a redirect here, so it
        // fails as an error status.
        switch (status) {
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307:  // TEMPORARY_REDIRECT
            case 308:  // PERMANENT_REDIRECT
                return true;
        }
        return false;
    }

    private static String format(String pattern, Object... args) {
        // Formats numbers with the device locale; used for the redirect error messages.
        return String.format(Locale.getDefault(), pattern, args);
    }
}
