/*
 * Gson binding of a login result: user id, token and an expired value kept as a long.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Login implements Serializable{

    @Expose
    @SerializedName("uid")
    public String uid;

    @Expose
    @SerializedName("token")
    public String token;

    @Expose
    @SerializedName("expired")
    public long expired;
}
