package im.weshine.funny.net;

/** The OkHttp callback HttpRequest hands to its calls (onFailure / onResponse). */
public interface Callback extends okhttp3.Callback {
}
