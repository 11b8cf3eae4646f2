/*
 * Holds a user profile as Gson reads it from JSON: identity and contact fields, a gender code, an
 * introduction, and counts of follows, fans, posts and messages.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfo implements Serializable {
    /**
     * The JSON key uid fills userId; several other fields also use names that differ from their
     * keys.
     */
    @SerializedName("uid")
    @Expose
    public String userId;

    @SerializedName("nickname")
    @Expose
    public String nickname;

    @SerializedName("avatar")
    @Expose
    public String avatar;

    @SerializedName("email")
    @Expose
    public String email;

    @SerializedName("weibo")
    @Expose
    public String weibo;

    @SerializedName("wechat")
    @Expose
    public String wechat;

    @SerializedName("gender")
    @Expose
    public int gender;

    @SerializedName("introduce")
    @Expose
    public String introduction;

    /**
     * These counts come from snake_case keys such as follow_num.
     */
    @SerializedName("follow_num")
    @Expose
    public int followNum;

    @SerializedName("fans_num")
    @Expose
    public int fansNum;

    @SerializedName("post_num")
    @Expose
    public int postNum;

    @SerializedName("message_num")
    @Expose
    public int messageNum;

    @SerializedName("reg_time")
    @Expose
    public long regTime;
}
