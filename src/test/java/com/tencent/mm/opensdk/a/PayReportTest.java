/*
 * Unit-tests the pay report queue and the pending pay store under Robolectric. resolve() turns the
 * store's callback lookup into a blocking call. A one-slot array and a latch capture the record,
 * with a wait of up to 5 seconds; if no callback arrives in time, the method returns null.
 */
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

    private PendingPayStore.Record resolve(String partnerId) throws Exception {
        PendingPayStore.Record[] found = new PendingPayStore.Record[1];
        CountDownLatch done = new CountDownLatch(1);
        PendingPayStore.resolve(context, partnerId, record -> {
            found[0] = record;
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        return found[0];
    }

    @Test
    public void theQueueKeepsTheNewest200Events() throws Exception {
        PayReporter reporter = new PayReporter();
        List<PayReportEvent> events = new ArrayList<>();
        // 230 events go in and only the newest 200 are kept. pay0 to pay29 are dropped, so the
        // first queued event is pay30.
        for (int n = 0; n < 230; n++) events.add(new PayReportEvent("pay" + n, new JSONObject().put("n", n)));
        reporter.report(events, false);
        assertEquals(200, reporter.queue.size());
        assertEquals("pay30", reporter.queue.get(0).toJson().getString("event"));
        // An event with an empty name and no data has no JSON form.
        assertNull(new PayReportEvent("", null).toJson());
    }

    @Test
    public void thePendingStoreTrimsToTheNewestEightAndResolvesAndRemoves() throws Exception {
        for (int n = 0; n < 10; n++) {
            PendingPayStore.save(context, "partner" + n, "body" + n, 1000L + n, "key" + n);
            // A short pause between saves keeps their save times apart.
            Thread.sleep(3);
        }
        // Only the newest eight entries are kept, so partner0 is gone and its body reads as null,
        // compared here as an empty string.
        assertEquals("", resolve("partner0").body == null ? "" : resolve("partner0").body);
        assertEquals("body9", resolve("partner9").body);
        assertEquals(1009L, resolve("partner9").timestamp);
        // Removal needs the stored body to match, so a different body leaves the entry in place.
        PendingPayStore.remove(context, "partner9", "other body");
        assertEquals("body9", resolve("partner9").body);
        PendingPayStore.remove(context, "partner9", "body9");
        assertNull(resolve("partner9").body);
        // Eight kept entries minus the removed partner9 leave 7.
        assertEquals(7, PendingPayStore.read(context.getSharedPreferences(PendingPaySaveTask.PREFS, 0)).length());
    }
}
