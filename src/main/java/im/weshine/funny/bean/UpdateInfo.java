/*
 * Gson-mapped update details: a download URL from key apk, a message from key msg, and a version
 * code.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateInfo implements Serializable{
	@SerializedName("apk")
    @Expose
    public String apkUrl;

    @SerializedName("msg")
    @Expose
    public String message;

    @SerializedName("versionCode")
    @Expose
    public int versionCode;
}
