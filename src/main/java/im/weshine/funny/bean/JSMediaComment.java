/*
 * Web page request about a comment on postId, with reply-target fields (replytoCommentId,
 * replytoAuthorNick) and a callback; JsBridge.showPostCommentView forwards it to
 * dispatchPostComment.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JSMediaComment implements Serializable {

    @Expose
    @SerializedName("postId")
    public String postId;

    @Expose
    @SerializedName("call")
    public boolean call;

    @Expose
    @SerializedName("callback")
    public String callback;

    @Expose
    @SerializedName("replytoCommentId")
    public String replyToCommentId;

    @Expose
    @SerializedName("replytoAuthorNick")
    public String replyToAuthorNick;
}
