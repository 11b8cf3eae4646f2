package im.weshine.funny.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import im.weshine.funny.TestServer;
import im.weshine.funny.bean.BaseBean;
import im.weshine.funny.bean.SearchHot;
import im.weshine.funny.start.DeviceRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/** HttpRequest's envelope, raw body, failure branches and multipart body, against servers on loopback. */
@RunWith(DeviceRunner.class)
public class HttpRequestTest {

    /** Runs the request and waits for its callback: the data, or "FAIL:" and the failure's message. */
    static Object run(HttpRequest<Object> request) throws InterruptedException {
        final Object[] out = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.setCallback(new HttpRequest.Callback<Object>() {
            public void onSuccess(Object data) { out[0] = data; done.countDown(); }
            public void onFailure(Exception e) { out[0] = "FAIL:" + e.getMessage(); done.countDown(); }
        }).execute();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return out[0];
    }

    /** A one-shot server answering every request with this status and body; keeps the last body it got. */
    static HttpServer canned(final int status, final String body, final byte[][] received) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received[0] = read(ex.getRequestBody());
            received[1] = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
        server.start();
        return server;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void envelopeDataOrRawBodyReachOnSuccess() throws Exception {
        TestServer.start();
        String url = new SignedUrl(ApiConfig.SEARCH_HOT_URL).addParam("limit", "3").addParam("offset", "0").buildSignedUrl();
        List<SearchHot> hot = (List<SearchHot>) run(new HttpRequest<>().setUrl(url)
                .setResponseType(new TypeToken<BaseBean<List<SearchHot>>>() {}.getType()));
        assertEquals(3, hot.size());
        assertEquals("表情包", hot.get(0).word);
        assertEquals("new", hot.get(1).color);

        String raw = (String) run(new HttpRequest<>().setUrl(url).setResponseType(null));
        assertTrue(raw, raw.startsWith("{\"meta\":{\"status\":200"));
    }

    @Test
    public void failuresReachOnFailureWithTheirMessage() throws Exception {
        TestServer.start();
        // server down
        assertEquals("FAIL:网络错误", run(new HttpRequest<>().setUrl("http://127.0.0.1:1/api/ads")));
        // HTTP error status (an endpoint the server lacks answers 404)
        assertEquals("FAIL:网络错误", run(new HttpRequest<>().setUrl(new SignedUrl(ApiConfig.BASE + "api/none").buildSignedUrl())));
        // meta with an error status: a signature that does not match
        String url = new SignedUrl(ApiConfig.adsUrl).buildSignedUrl().replaceFirst("s=android", "s=ios");
        assertEquals("FAIL:签名错误", run(new HttpRequest<>().setUrl(url)));
        // a body without meta carries its message
        byte[][] got = new byte[2][];
        HttpServer server = canned(200, "{\"message\":\"服务维护中\"}", got);
        try {
            assertEquals("FAIL:服务维护中", run(new HttpRequest<>().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/x")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPostWithoutParametersSendsAnEmptyForm() throws Exception {
        byte[][] got = new byte[2][];
        HttpServer server = canned(200, "{\"meta\":{\"status\":200,\"msg\":\"ok\"},\"data\":\"done\"}", got);
        try {
            assertEquals("done", run(new HttpRequest<>().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/x").setMethod("POST")));
        } finally {
            server.stop(0);
        }
        assertEquals(0, got[0].length);
    }

    /** A body sent in chunks has no Content-Length; the whole of it is kept. */
    @Test
    public void aDownloadOfUnknownLengthKeepsTheWholeFile() throws Exception {
        final byte[] bytes = new byte[10000];
        new Random(24).nextBytes(bytes);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        });
        server.start();
        File file = new File(Files.createTempDirectory("download").toFile(), "a.gif");
        final String[] out = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        try {
            HttpRequest.downloadWithCallback("http://127.0.0.1:" + server.getAddress().getPort() + "/a.gif", file, new HttpRequest.Callback() {
                public void onSuccess(Object data) { out[0] = "ok"; done.countDown(); }
                public void onFailure(Exception e) { out[0] = e.getMessage(); done.countDown(); }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
        assertEquals("ok", out[0]);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void multipartSendsAnExistingFileAsPngPartAndOtherValuesAsText() throws Exception {
        File file = File.createTempFile("avatar", ".jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 'x'});
        byte[][] got = new byte[2][];
        HttpServer server = canned(200, "{\"meta\":{\"status\":200,\"msg\":\"ok\"},\"data\":null}", got);
        try {
            run(new HttpRequest<>().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/up").setMethod("POST")
                    .setFormType("multipart/form-data").addParam("file", file.getPath()).addParam("nick", "猫"));
        } finally {
            server.stop(0);
        }
        String body = new String(got[0], StandardCharsets.ISO_8859_1);
        assertTrue(new String(got[1], StandardCharsets.UTF_8), new String(got[1], StandardCharsets.UTF_8).startsWith("multipart/form-data; boundary="));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: image/png\r\nContent-Length: 4\r\n\r\n\u0001\u0002\u0003x\r\n"));
        assertTrue(body, new String(got[0], StandardCharsets.UTF_8).contains("name=\"nick\"\r\nContent-Length: 3\r\n\r\n猫\r\n"));
    }
}
