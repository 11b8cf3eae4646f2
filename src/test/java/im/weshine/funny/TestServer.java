package im.weshine.funny;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import apiserver.ApiServer;

/**
 * Starts the backend stand-in (stubs/apiserver) once per JVM on the port of {@code funny.api.base}
 * and returns that base URL. The server reads a copy of its data file, named by {@code funny.api.data},
 * so a test may change the data.
 */
public final class TestServer {
    private TestServer() {
    }

    public static synchronized String start() {
        String base = System.getProperty("funny.api.base", "http://127.0.0.1:8780/");
        if (!base.endsWith("/")) base += "/";
        // System properties are JVM-wide, unlike statics under Robolectric's per-sandbox class loaders.
        if (System.getProperty("funny.api.testserver") != null) return base;
        try {
            File data = File.createTempFile("apiserver-data", ".txt");
            data.deleteOnExit();
            Files.copy(new File("stubs/apiserver/data.txt").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("funny.api.data", data.getPath());
            System.setProperty("funny.api.quiet", "true");
            ApiServer.start(URI.create(base).getPort());
        } catch (BindException e) {
            throw new IllegalStateException("port of " + base + " is taken", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("funny.api.testserver", base);
        return base;
    }
}
