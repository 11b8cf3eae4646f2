/*
 * Gson binding holding the value of a response's avatar key.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AvatarUp implements Serializable {

    @Expose
    @SerializedName("avatar")
    public String avatar;
}
