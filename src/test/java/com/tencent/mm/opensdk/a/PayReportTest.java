package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayReportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private i.b resolve(String partnerId) throws Exception {
        i.b[] found = new i.b[1];
        CountDownLatch done = new CountDownLatch(1);
        i.a(context, partnerId, record -> {
            found[0] = record;
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        return found[0];
    }

    @Test
    public void theQueueKeepsTheNewest200Events() throws Exception {
        b reporter = new b();
        List<f> events = new ArrayList<>();
        for (int n = 0; n < 230; n++) events.add(new f("pay" + n, new JSONObject().put("n", n)));
        reporter.a(events, false);
        assertEquals(200, reporter.E.size());
        assertEquals("pay30", reporter.E.get(0).b().getString("event"));
        assertNull(new f("", null).b());
    }

    @Test
    public void thePendingStoreTrimsToTheNewestEightAndResolvesAndRemoves() throws Exception {
        for (int n = 0; n < 10; n++) {
            i.a(context, "partner" + n, "body" + n, 1000L + n, "key" + n);
            Thread.sleep(3);
        }
        assertEquals("", resolve("partner0").J == null ? "" : resolve("partner0").J);
        assertEquals("body9", resolve("partner9").J);
        assertEquals(1009L, resolve("partner9").aq);
        i.a(context, "partner9", "other body");
        assertEquals("body9", resolve("partner9").J);
        i.a(context, "partner9", "body9");
        assertNull(resolve("partner9").J);
        assertEquals(7, i.a(context.getSharedPreferences(k.PREFS, 0)).length());
    }
}
