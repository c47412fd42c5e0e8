package com.sytenix;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;

import cn.cerc.db.core.DataSet;

/** Base of the job tests: starts the program once and talks to its forms over HTTP. */
public abstract class DispatcherTest {
    private static String base;
    private static final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeAll
    static void startProgram() throws Exception {
        if (base == null) {
            Server server = Main.start(0);
            base = server.getURI().toString() + "forms/";
        }
    }

    protected static HttpResponse<String> send(String path, String... pairs) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (pairs.length > 0) {
            StringJoiner body = new StringJoiner("&");
            for (int i = 0; i < pairs.length; i += 2)
                body.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET of a page whose body is not text (PDF, Excel). */
    protected static HttpResponse<byte[]> bytes(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** GET when no pairs are given, else a form POST of the name/value pairs; the page's text. */
    protected static String page(String path, String... pairs) throws IOException, InterruptedException {
        return send(path, pairs).body();
    }

    /** A service as the dashboard calls it (/services/Service.method, the pairs as the head in); its DataSet out. */
    protected static DataSet service(String path, String... pairs) throws IOException, InterruptedException {
        return new DataSet().setJson(page("../services/" + path, pairs));
    }
}
