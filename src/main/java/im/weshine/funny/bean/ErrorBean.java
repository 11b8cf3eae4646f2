/*
 * Gson binding that reads an error response's message key into a single string.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ErrorBean implements Serializable {

    @Expose
    @SerializedName("message")
    public String message;
}
