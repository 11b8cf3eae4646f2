/*
 * Converts a server ad record (AdsInfo) into a flat serializable object whose start and end are
 * epoch milliseconds, with plain getters and setters for reading and adjusting it afterwards.
 */
package im.weshine.funny.bean;

import im.weshine.funny.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;

public class AdInfoL implements Serializable{


    private String adId;
    private String adName;
    private String imgUrl;
    private long startTime;
    private long endTime;
    private int openType;
    private String url;
    private long lastModify;

    public void setLastModify(long lastModify) {
        this.lastModify = lastModify;
    }

    public long getLastModify() {
        return lastModify;
    }

    public AdInfoL() {
    }

    /**
     * A null AdsInfo leaves every field at its default (null strings, zero numbers). Plain fields
     * are copied before any date is parsed, so a parse failure leaves them filled in; if the start
     * parses but the end does not, startTime is set and endTime stays 0.
     */
    public  AdInfoL(AdsInfo adsInfo){
        if(adsInfo!=null){
            adId=adsInfo.adId;
            adName=adsInfo.adName;
            openType=adsInfo.openType;
            url=adsInfo.url;
            imgUrl=adsInfo.imgUrl;
            lastModify= adsInfo.lastModify;
            try {
                // Both strings must match yyyy-MM-dd HH:mm:ss; getTime() turns the parsed moment
                // into milliseconds since the epoch.
                startTime= DateUtils.parseDate(adsInfo.startDateTime,"yyyy-MM-dd HH:mm:ss").getTime();
                endTime=DateUtils.parseDate(adsInfo.endDateTime,"yyyy-MM-dd HH:mm:ss").getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }
    public String getAdId() {
        return adId;
    }

    public String getAdName() {
        return adName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getOpenType() {
        return openType;
    }

    public String getUrl() {
        return url;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
