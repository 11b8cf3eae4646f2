/*
 * Builds and sends asynchronous HTTP requests through one shared OkHttpClient and turns the
 * responses into typed results for a Callback. A caller chains the setters to give the url,
 * method, body encoding, parameters, response type and callback, then calls execute. execute
 * encodes the body and enqueues the call; on OkHttp's worker thread it parses the JSON into a
 * BaseBean and passes the data or an error message to the callback. The static download methods
 * stream a GET response into a temporary file beside the target and post progress notifications
 * through showProgressNotification. The temporary file is renamed to the target only when its
 * length matches the declared size.
 */
package im.weshine.funny.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import im.weshine.funny.GifApplication;
import im.weshine.funny.R;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.ErrorBean;
import im.weshine.funny.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest<T> {
    /**
     * Shared by every instance and by the static download methods, so all requests use one client
     * and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    /**
     * Each instance keeps its own builder, which holds the url and method; execute adds the body
     * and builds from it, so setUrl must run before execute.
     */
    private Request.Builder requestBuilder = new Request.Builder();
    /**
     * Set by execute and read by cancel; it stays null until execute runs, so an earlier cancel
     * does nothing.
     */
    private okhttp3.Call call;
    /**
     * The default wraps the payload in BaseBean so execute can read meta and pass data on; setting
     * null makes execute pass the raw body text instead.
     */
    private Type responseType = new TypeToken<BaseBean<Object>>() {
    }.getType();
    /**
     * Compared with equals in execute, so it must be the upper-case name; only POST and PUT get a
     * body.
     */
    private String method = "GET";
    /**
     * Only form-data and multipart/form-data build a body; any other value leaves the body null.
     */
    private String formType = "form-data";
    /**
     * Adding the same key again replaces the earlier value; the entries are only sent as a POST or
     * PUT body and are never appended to the url.
     */
    private HashMap<String, String> params = new HashMap<>();

    /**
     * May stay null; onResponse then reads nothing and only closes the response.
     */
    private Callback<T> callback;


    public HttpRequest<T> setFormType(String formType) {
        this.formType = formType;
        return this;
    }

    public HttpRequest<T> setUrl(String url) {
        requestBuilder.url(url);
        return this;
    }

    public HttpRequest<T> addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HttpRequest<T> setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest<T> setCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void cancel() {
        // isExecuted turns true once execute has enqueued the call, so only a started call is
        // cancelled.
        if (call != null && call.isExecuted()) {
            call.cancel();
        }
    }

    /**
     * With null, execute hands the response text itself to onSuccess, so T should then be String.
     */
    public HttpRequest<T> setResponseType(Type type) {
        this.responseType = type;
        return this;
    }

    /**
     * Returns at once; the callback fires later on an OkHttp worker thread, not on the caller's
     * thread.
     */
    public void execute() {
        RequestBody body = null;
        // Other methods keep a null body, which Request.Builder.method requires for GET.
        if (method.equals("POST") || method.equals("PUT")) {
            if (formType.equals("form-data")) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> en : params.entrySet()) {
                    formBuilder.add(en.getKey(), en.getValue());
                }
                body = formBuilder.build();
            } else if (formType.equals("multipart/form-data")) {//图片上传
                MultipartBody.Builder formBuilder = new MultipartBody.Builder();
                for (Map.Entry<String, String> en : params.entrySet()) {
                    // A value naming an existing file is uploaded as that file's bytes, typed
                    // image/png and sent under the file's own name; any other value becomes a
                    // plain text part.
                    File file = new File(en.getValue());
                    if (file.exists() && file.isFile()) {
                        formBuilder.addFormDataPart(en.getKey(), file.getName(),
                                RequestBody.create(MediaType.parse("image/png"), file));
                    } else {
                        formBuilder.addFormDataPart(en.getKey(), en.getValue());
                    }
                }
                // Without setType the builder would send multipart/mixed.
                formBuilder.setType(MediaType.parse("multipart/form-data"));
                body = formBuilder.build();
            }
        }
        // Multipart always goes out as POST whatever method says; other encodings use the chosen
        // method with the body built above.
        if (formType.equals("multipart/form-data")) {
            requestBuilder.post(body);
        } else {
            requestBuilder.method(method, body);
        }

        // Each execute builds a new Request from the same builder, so a repeated execute reuses
        // the url and method.
        call = client.newCall(requestBuilder.build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Transport failures such as timeouts or no connection reach the callback as a
                // fixed network-error message; the IOException itself is dropped.
                if (callback != null) {
                    callback.onFailure(new Exception("网络错误"));
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (callback != null) {
                    // Every failure path below reports to the callback; when no callback is set
                    // the response is closed unread.
                    if (response != null && response.body() != null) {
                        // string() reads the whole body and closes it, so the body is consumed
                        // before the status is judged.
                        String content = response.body().string();
                        // HTTP statuses of 400 and above, and empty bodies, both report the fixed
                        // network-error message without parsing.
                        if (response.code() >= 400) {
                            callback.onFailure(new Exception("网络错误"));
                        } else if (TextUtils.isEmpty(content)) {
                            callback.onFailure(new Exception("网络错误"));
                        } else {
                            try {
                                if (responseType == null) {
                                    callback.onSuccess((T) content);
                                } else {
                                    // meta.status of 400 or more is an application error whose
                                    // meta.msg goes to onFailure; otherwise data goes to
                                    // onSuccess, so status 200 passes data and status 404 passes
                                    // msg.
                                    BaseBean baseBean = gson.fromJson(content, responseType);
                                    if (baseBean == null || baseBean.meta == null) {
                                        // A body with no meta is read again as an ErrorBean and
                                        // its message reported.
                                        ErrorBean errorBean = gson.fromJson(content, ErrorBean.class);
                                        callback.onFailure(new Exception(errorBean.message));
                                        return;
                                    } else if (baseBean.meta.status >= 400) {
                                        callback.onFailure(new Exception(baseBean.meta.msg));
                                    } else {
                                        callback.onSuccess((T) baseBean.data);
                                    }
                                }
                            } catch (ClassCastException castException) {
                                // Reached when the result is not a BaseBean because responseType
                                // names another class; the whole body is then parsed as
                                // responseType and passed on as is.
                                try {
                                    callback.onSuccess((T) gson.fromJson(content, responseType));
                                } catch (ClassCastException jsonException) {
                                    // If that cast fails too, an ErrorBean message is tried, with
                                    // the network_error string resource used when none can be
                                    // parsed; the finally block makes onFailure run in both cases.
                                    ErrorBean errorBean = null;
                                    try {
                                        errorBean = gson.fromJson(content, ErrorBean.class);
                                    } catch (Exception e) {
                                        jsonException.printStackTrace();
                                    } finally {
                                        callback.onFailure(new Exception(errorBean != null ? errorBean.message : GifApplication.getInstance().getString(R.string.network_error)));
                                    }
                                }
                            } catch (Exception exception) {
                                // Any other exception, such as malformed JSON, reports the
                                // network_error string resource.
                                callback.onFailure(new Exception(GifApplication.getInstance().getString(R.string.network_error)));
                            }
                        }
                    } else {
                        callback.onFailure(new Exception("网络错误"));
                    }
                } else if (response != null) {
                    response.close();
                }
            }
        });
    }

    public static void download(String url, File path) {
        // Download with no progress handler and no result callback; the file appears at path only
        // if the transfer completes.
        downloadInternal(url, path, null, null);
    }

    public static void downloadWithCallback(String url, File file, Callback callback) {
        // The callback gets onSuccess with null data, or onFailure.
        downloadInternal(url, file, null, callback);
    }

    /**
     * Both public entry points pass a null handler; a handler would receive what 120 with a
     * progress bundle, 110 one second after success, and -1 on any failure.
     */
    private static void downloadInternal(final String url, final File target, final Handler handler, final HttpRequest.Callback callback) {
        // A null target or an empty url returns without calling the callback.
        if (target == null || TextUtils.isEmpty(url)) {
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                if (handler != null) {
                    handler.sendEmptyMessage(-1);
                }
                if (callback != null) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // Statuses 200 to 399 are streamed to disk; any other status closes the response
                // and reports its code.
                if (response.code() >= 200 && response.code() < 400) {
                    InputStream is = response.body().byteStream();
                    // Is -1 when the server sends no Content-Length.
                    long total = response.body().contentLength();
                    long current = 0;
                    int percent = 0;
                    if (is != null) {
                        // The file is written as name.temp in the target's folder, so for example
                        // clip.gif becomes clip.gif.temp and a partial download never replaces the
                        // target.
                        File temp = new File(target.getParent(), target.getName() + ".temp");
                        if (!temp.exists()) {
                            FileUtils.ensureFile(temp);
                        }
                        FileOutputStream fos = new FileOutputStream(temp);
                        byte[] buffer = new byte[4096];
                        int len = 0;
                        NotificationManager notificationManager = (NotificationManager) (GifApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));

                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            current += len;

                            // Notifies only when the whole percentage grows by at least one, about
                            // a hundred updates instead of one per read; with a total of 409600
                            // bytes, the first 4096 bytes give 4096*100/409600 = 1, so percent
                            // becomes 1.
                            if (((int) (current * 100 / total) - percent) >= 1) {
                                percent = (int) (current * 100 / total);
                                if (handler != null) {
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("progress", percent);
                                    message.setData(bundle);
                                    message.what = 120;
                                    handler.sendMessage(message);
                                }
                                showProgressNotification(notificationManager, percent, 1, null);
                            }
                        }

                        // Posts the done notification with the target path, then cancel(0) removes
                        // id 0, the id that every notification here uses.
                        showProgressNotification(notificationManager, 100, 2, target.getPath());
                        notificationManager.cancel(0);

                        // Length check compares bytes written with the declared Content-Length;
                        // for example 10240 written against 10240 declared renames, anything else
                        // deletes the temp file. An unknown length (-1) takes the whole stream.
                        if (total == -1 || temp.length() == total) {
                            temp.renameTo(target);
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(110, 1000);
                            }
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        } else {
                            temp.delete();
                            if (handler != null) {
                                handler.sendEmptyMessage(-1);//READ ERROR
                            }

                            if (callback != null) {
                                callback.onFailure(new Exception("网络错误"));
                            }
                        }
                        is.close();
                        fos.close();
                    }
                } else {
                    // Closes the unread body before reporting, which frees the connection.
                    response.close();
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }

                    if (callback != null) {
                        callback.onFailure(new Exception("网络错误:" + response.code()));
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the whole notification on each call and posts it under id 0, replacing the previous
     * one. Step 1 shows the downloading title; step 2 shows the done title, puts the path in the
     * text and plays the default sound; any other step shows only the icons and the progress bar.
     */
    public static void showProgressNotification(NotificationManager notificationManager, int progress, int step, String path) {
        Notification.Builder builder = new Notification.Builder(GifApplication.getInstance());
        builder.setLargeIcon(BitmapFactory.decodeResource(GifApplication.getInstance().getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.notify_icon);
        builder.setProgress(100, progress, false);

        switch (step) {
            case 1: {
                builder.setContentTitle("正在下载，请稍等...");
                break;
            }
            case 2: {
                builder.setContentTitle("完成");
                builder.setContentText("目录：" + path);
                builder.setDefaults(Notification.DEFAULT_SOUND);
                break;
            }
        }
        notificationManager.notify(0, builder.build());
    }

    /**
     * Methods run on OkHttp's worker thread, so an implementation must move UI work to the main
     * thread itself.
     */
    public interface Callback<T> {
        void onSuccess(T data);

        void onFailure(Exception e);
    }
}
