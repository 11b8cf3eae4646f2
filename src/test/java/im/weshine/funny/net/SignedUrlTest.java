/*
 * Tests rebuild SignedUrl's signature on their own: md5 gives lowercase hex, and the expected sign
 * is the upper-case MD5 of a salt, '#', the MD5 of the signed query, '#' and a key. They check key
 * order, the common parameters added when no timestamp is preset, a query already in the URL, a
 * URL with two '?', and how login parameters follow the token's expiry saved through UserPrefs.
 */
package im.weshine.funny.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import im.weshine.funny.ad.UserPrefs;
import im.weshine.funny.bean.Login;
import im.weshine.funny.start.DeviceRunner;
import im.weshine.funny.util.CachePaths;
import im.weshine.funny.util.DeviceUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The signature and common parameters SignedUrl adds, and the login parameters. */
@RunWith(DeviceRunner.class)
public class SignedUrlTest {

    static String md5(String s) throws Exception {
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
        // drops, so every result has 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test
    public void signsTheSortedParametersWithTheCommonOnes() throws Exception {
        // The pair with an empty key is dropped, and "猫 cat" goes into the URL unencoded.
        String url = new SignedUrl(ApiConfig.adsUrl).addParam("kw", "猫 cat").addParam("", "dropped").buildSignedUrl();
        assertTrue(url, url.startsWith(ApiConfig.adsUrl + "?"));
        String query = url.substring(ApiConfig.adsUrl.length() + 1);
        // Everything before "&sign=" is the signed part.
        String signed = query.substring(0, query.lastIndexOf("&sign="));
        List<String> keys = new ArrayList<>();
        for (String pair : signed.split("&")) keys.add(pair.substring(0, pair.indexOf('=')));
        // The keys come out sorted, with the caller's "kw" merged among the common ones.
        assertEquals(Arrays.asList("c", "h", "kw", "s", "sv", "timestamp", "v", "vc"), keys);
        assertTrue(signed, signed.contains("&h=" + CachePaths.uuid + "&kw=猫 cat&s=android&sv=" + Build.VERSION.SDK + "&timestamp="));
        assertTrue(signed, signed.endsWith("&vc=" + DeviceUtil.getVersionCode()));
        // The signature is computed over the unencoded signed string.
        String sign = md5("SIGN_SALT_PLACEHOLDER#" + md5(signed) + "#SIGN_KEY_PLACEHOLDER").toUpperCase();
        assertEquals(signed + "&sign=" + sign, query);

        // a preset timestamp leaves the common parameters to the caller; a url with two '?' is refused
        String preset = new SignedUrl(ApiConfig.adsUrl).addParam("timestamp", "5").buildSignedUrl();
        // With timestamp preset, no common parameters are added, so only "timestamp=5" is signed.
        assertEquals(ApiConfig.adsUrl + "?timestamp=5&sign=" + md5("SIGN_SALT_PLACEHOLDER#" + md5("timestamp=5") + "#SIGN_KEY_PLACEHOLDER").toUpperCase(), preset);
        assertNull(new SignedUrl(ApiConfig.adsUrl + "?a=1?b=2").buildSignedUrl());
    }

    @Test
    public void aQueryInTheUrlIsSignedOnceAndKeptApartFromTheAddedKeys() throws Exception {
        // x=1 stays first even though "x" sorts after "timestamp", so a query already in the URL
        // is not merged into the sorted added keys.
        String url = new SignedUrl(ApiConfig.adsUrl + "?x=1").addParam("timestamp", "5").buildSignedUrl();
        String sign = md5("SIGN_SALT_PLACEHOLDER#" + md5("x=1&timestamp=5") + "#SIGN_KEY_PLACEHOLDER").toUpperCase();
        assertEquals(ApiConfig.adsUrl + "?x=1&timestamp=5&sign=" + sign, url);
    }

    @Test
    public void loginParametersOnlyWhileTheTokenLasts() {
        Login login = new Login();
        login.uid = "7";
        login.token = "tk";
        // The expiry is in seconds and lies 10 s in the past.
        login.expired = System.currentTimeMillis() / 1000 - 10;
        UserPrefs.saveLogin(login);
        String page = ApiConfig.HOME_JOKE_URL;
        // With the token expired, withCommonParams still adds uid but leaves token empty, and
        // addAuthParams adds neither.
        assertEquals(page + "?" + CachePaths.getCommonParams() + "&token=&uid=7", new SignedUrl(page).withCommonParams());
        assertTrue(!new SignedUrl(ApiConfig.tokenUrl).addAuthParams().buildSignedUrl().contains("uid="));

        // Now the token is valid for another 100 s.
        login.expired = System.currentTimeMillis() / 1000 + 100;
        UserPrefs.saveLogin(login);
        assertEquals(page + "?x=1&" + CachePaths.getCommonParams() + "&token=tk&uid=7", new SignedUrl(page + "?x=1").withCommonParams());
        assertTrue(new SignedUrl(ApiConfig.tokenUrl).addAuthParams().buildSignedUrl().contains("&token=tk&uid=7&v="));
    }
}
