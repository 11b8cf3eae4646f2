/*
 * Generic response envelope: meta carries a status code and message, while data holds the payload
 * whose type is fixed by T.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseBean<T> implements Serializable{

    @Expose
    @SerializedName("meta")
    public Meta meta;

    @Expose
    @SerializedName("data")
    public T data;

    public class Meta{

        @Expose
        @SerializedName("status")
        public int status;

        @Expose
        @SerializedName("msg")
        public String msg;

    }
}
