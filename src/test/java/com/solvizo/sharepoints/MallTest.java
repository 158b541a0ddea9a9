/*
 * Drives the mall screen of the signed-in app and checks what it lists against seeded product
 * names. mall() signs in, opens the mall tab and waits for a product from the default listing, so
 * every test starts from a loaded list. The tests then switch sections and categories, run
 * searches, watch the flash-sale countdown and open one product page. Each check reads the shown
 * text, and the product-page test also reads the backend's request log.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class MallTest extends AppTest {
    private MainActivity mall() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "商城");
        // Waiting for the cup, not just the tab click, means the list has loaded before any test
        // asserts that some other product is absent.
        waitFor(() -> shows(activity, "真空保温杯 500ml"));
        return activity;
    }

    @Test
    public void sectionsAndCategoriesFilterTheProducts() throws Exception {
        MainActivity activity = mall();
        assertTrue(shows(activity, "人体工学办公椅"));
        assertFalse(shows(activity, "原木抽纸 6包"));
        click(activity, "积分");
        waitFor(() -> shows(activity, "原木抽纸 6包"));
        assertFalse(shows(activity, "真空保温杯 500ml"));
        clickFirst(activity, "商城");
        waitFor(() -> shows(activity, "真空保温杯 500ml"));
        clickFirst(activity, "家具");
        // Switching to the 家具 category must first make the cup disappear, which proves the
        // category narrowed the list rather than adding to it.
        waitFor(() -> !shows(activity, "真空保温杯 500ml"));
        assertTrue(shows(activity, "人体工学办公椅"));
    }

    @Test
    public void theSeckillCountdownRunsWhileShownAndStopsWhenTheMallIsLeft() throws Exception {
        MainActivity activity = mall();
        // The timer is found by the shape of its text: the first shown text matching hours, then
        // two-digit minutes and seconds. get() fails the test if no such text is shown.
        TextView timer = (TextView) find(activity, texts(activity).stream().filter(text -> text.matches("\\d+:\\d\\d:\\d\\d")).findFirst().get());
        String shown = timer.getText().toString();
        // The countdown reads the wall clock, which moves in real time here.
        Thread.sleep(1100);
        settle();
        assertNotEquals(shown, timer.getText().toString());
        click(activity, "首页");
        // The value is captured after leaving the mall. If the countdown kept ticking off-screen,
        // the read taken a second later would differ and the assertion below would fail.
        String left = timer.getText().toString();
        Thread.sleep(1100);
        settle();
        assertEquals(left, timer.getText().toString());
    }

    @Test
    public void searchFiltersByNameAndSaysWhenNothingMatches() throws Exception {
        MainActivity activity = mall();
        ((EditText) root(activity).findViewWithTag("mall_search_input")).setText("耳机");
        root(activity).findViewWithTag("mall_search_submit").performClick();
        waitFor(() -> !shows(activity, "真空保温杯 500ml"));
        assertTrue(shows(activity, "降噪蓝牙耳机"));
        ((EditText) root(activity).findViewWithTag("mall_search_input")).setText("电视");
        root(activity).findViewWithTag("mall_search_submit").performClick();
        // An empty result quotes the query back, so the message waited for contains the searched
        // word.
        waitFor(() -> shows(activity, "没有找到“电视”相关商品"));
    }

    @Test
    public void aProductPageShowsThePackAndAChosenSku() throws Exception {
        MainActivity activity = mall();
        click(activity, "真空保温杯 500ml");
        waitFor(() -> root(activity).findViewWithTag("product_store_card") != null);
        assertTrue(shows(activity, "好物百货店"));
        // Opening the cup must request product 101 from the backend, so the store card comes from
        // the detail request and not from the list entry.
        assertTrue(backend.log.contains("GET /api/app/mall/products/101"));
        click(activity, "请选择 ›");
        click(activity, "曜石黑");
        waitFor(() -> shows(activity, "曜石黑 ›"));
        assertTrue(shows(activity, "65"));
        // The buy button is located by tag, so the check holds whatever its label reads.
        View dock = root(activity).findViewWithTag("product_action_buy");
        assertNotNull(dock);
    }
}
