package com.sytenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The scripts that the pages load are served beside the forms; an unknown one is not found. */
class StaticFilesTest extends DispatcherTest {

    @Test
    void servesPageScript() throws Exception {
        HttpResponse<String> script = send("js/modifyDocument-7.js");
        assertEquals(200, script.statusCode());
        assertTrue(script.headers().firstValue("Content-Type").orElse("").startsWith("text/javascript"));
        assertTrue(script.body().contains("function saveTran("));
        assertEquals(404, send("js/none-such.js").statusCode());
    }
}
