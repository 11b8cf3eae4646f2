/*
 * Round-trips an ad through UserPrefs: saves ad "7", shows that saving null keeps it, reads each
 * field back, then checks what getAd returns after clearAd.
 */
package im.weshine.funny.base;

import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.AdInfoL;
import im.weshine.funny.start.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(DeviceRunner.class)
public class UserPrefsTest {

    private static AdInfoL ad(String id, int openType) {
        AdInfoL ad = new AdInfoL();
        ad.setAdId(id);
        ad.setAdName("name-" + id);
        ad.setUrl("http://127.0.0.1/ad/" + id);
        ad.setImgUrl("http://127.0.0.1/img/" + id + ".png");
        ad.setStartTime(1000L);
        ad.setEndTime(2000L);
        ad.setOpenType(openType);
        ad.setLastModify(1500L);
        return ad;
    }

    @Test
    public void savedAdIsReadBackKeptOnNullAndCleared() {
        UserPrefs.saveAd(ad("7", 2));
        // Saving null must leave the stored ad in place; the reads below still find ad 7.
        UserPrefs.saveAd(null);
        AdInfoL read = UserPrefs.getAd();
        assertEquals("7", read.getAdId());
        assertEquals("http://127.0.0.1/ad/7", read.getUrl());
        assertEquals("http://127.0.0.1/img/7.png", read.getImgUrl());
        assertEquals(1000L, read.getStartTime());
        assertEquals(2000L, read.getEndTime());
        assertEquals(2, read.getOpenType());
        // The stored lastModify of 1500 is also readable on its own through getAdLastModify.
        assertEquals(1500L, UserPrefs.getAdLastModify());

        UserPrefs.clearAd();
        // After clearing, getAd still returns an object, not null, holding defaults: null strings,
        // openType -1 and end time 0.
        AdInfoL cleared = UserPrefs.getAd();
        assertNull(cleared.getAdId());
        assertNull(cleared.getImgUrl());
        assertEquals(-1, cleared.getOpenType());
        assertEquals(0L, cleared.getEndTime());
    }
}
