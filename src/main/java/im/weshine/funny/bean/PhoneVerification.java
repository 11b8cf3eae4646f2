/*
 * Gson binding carrying the value of the phone key.
 */
package im.weshine.funny.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhoneVerification implements Serializable {

    @Expose
    @SerializedName("phone")
    public String phone;

}
