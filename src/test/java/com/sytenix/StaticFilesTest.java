package com.sytenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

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

    /** The scripts hold what their pages call them for (tried in a browser; here by their text). */
    @Test
    void pageScriptsHoldWhatTheirPagesCall() throws Exception {
        for (var item : Map.of("js/common.js", "=== false", // a click handler answering false keeps the page
                "js/FrmQRDedecode.js", "form.action = 'FrmQRDedecode'", // the pads' scan box
                "js/make/FrmMakeScan.js", "opera: 'online', userCode: user.value",
                "js/make/TFrmSubscribeDetail.js", "box.value = box.value.split('`')[0] + '`' + el.value",
                "js/ord/od/CustomGridPage.js", "function lower(el)",
                "js/make/FrmMakeLineCapacity.js", "'SvrMakeLineCapacity.download'",
                "js/make/FrmMakePlan.js", "'SvrMakePlan.download'",
                "js/report/FrmMakeRepair.js", "submitForm(el.form.id, 'append')").entrySet())
            assertTrue(page(item.getKey()).contains(item.getValue()), item.getKey());
    }
}
