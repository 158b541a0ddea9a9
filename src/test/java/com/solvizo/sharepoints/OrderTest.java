/*
 * Runs orders end to end: checkout from the cart and from a product page, balance and WeChat
 * payment, shipping and receipt, group buys, mall messages and code scanning. product() stores a
 * session, launches, opens the mall and then the named product page, switching section when the
 * name is missing from the default list. bought() builds on product() by choosing a SKU and
 * submitting, which leaves an unpaid order with the pay sheet open. order(index) reads the
 * backend's order list, so indexes follow the order in which orders were created.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvizo.sharepoints.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends AppTest {
    private MainActivity product(String phone, String password, String name) throws Exception {
        storeSession(phone, password);
        MainActivity activity = launch();
        waitFor(() -> find(activity, "我的") != null);
        click(activity, "商城");
        waitFor(() -> shows(activity, "真空保温杯 500ml"));
        // Names containing 抽纸 are looked for under 积分, and any other missing name under 拼团.
        if (find(activity, name) == null) clickFirst(activity, name.contains("抽纸") ? "积分" : "拼团");
        waitFor(() -> find(activity, name) != null);
        click(activity, name);
        // The page counts as open once its buy button, found by tag, exists.
        waitFor(() -> root(activity).findViewWithTag("product_action_buy") != null);
        return activity;
    }

    /**
     * Returns null instead of throwing when the index is past the end of the list.
     */
    private JSONObject order(int index) {
        return backend.orders.orders.optJSONObject(index);
    }

    /** Buys the cup's first SKU from its page; the pay sheet opens for the unpaid order. */
    private MainActivity bought(String phone, String password) throws Exception {
        MainActivity activity = product(phone, password, "真空保温杯 500ml");
        click(activity, "请选择 ›");
        click(activity, "月光白");
        waitFor(() -> shows(activity, "月光白 ›"));
        root(activity).findViewWithTag("product_action_buy").performClick();
        click(activity, "提交订单");
        waitFor(() -> find(activity, "余额支付") != null);
        // The newest order is the last entry, so this still holds when earlier tests in the same
        // run, or earlier users, placed orders.
        assertEquals("WAIT_PAYMENT", order(backend.orders.orders.length() - 1).getString("status"));
        return activity;
    }

    @Test
    public void cartLinesAreCheckedOutIntoOneOrderEachAndEachUnpaidOneIsPaidInTurn() throws Exception {
        // A wallet of 1000.00 covers every balance payment in the queue, so no payment fails for
        // lack of funds.
        backend.users.get(1L).put("wallet", "1000.00");
        // This client acts as the same user from another device, changing the cart and orders
        // behind the screen's back.
        ApiClient client = as("13800000001", "secret1");
        client.post("/api/app/mall/cart", new JSONObject().put("productId", 103).put("quantity", 2));
        MainActivity activity = product("13800000001", "secret1", "真空保温杯 500ml");
        click(activity, "请选择 ›");
        click(activity, "曜石黑");
        waitFor(() -> shows(activity, "曜石黑 ›"));
        root(activity).findViewWithTag("product_action_add_cart").performClick();
        // The cart now holds two lines: product 103 added through the API, and the cup in 曜石黑
        // added through the screen.
        waitFor(() -> backend.orders.cart.length() == 2);
        client.post("/api/app/mall/cart", new JSONObject().put("productId", 101).put("skuId", 1011).put("quantity", 1));
        client.post("/api/app/mall/cart", new JSONObject().put("productId", 102).put("quantity", 1));
        // Three more lines bring the cart to five, which is the count shown on the checkout
        // button.
        client.post("/api/app/mall/cart", new JSONObject().put("productId", 108).put("quantity", 1));
        root(activity).findViewWithTag("product_action_cart").performClick();
        waitFor(() -> find(activity, "全选") != null);
        click(activity, "全选");
        waitFor(() -> shows(activity, "结算(5)"));
        click(activity, "结算(5)");
        click(activity, "提交订单");
        // Checkout makes one order per cart line. Order 0 needs no cash and is already waiting to
        // ship; the sheet opens on order 1, the 曜石黑 cup, at 65.00.
        waitFor(() -> shows(activity, "应付 ¥65.00"));
        assertEquals(0, backend.orders.cart.length());
        assertEquals("WAIT_SHIP", order(0).getString("status"));
        assertEquals("65.00", order(1).getString("paidCash"));
        assertEquals("曜石黑", order(1).getString("specLabel"));
        // The next order, paid meanwhile on another device, is passed over.
        client.post("/api/app/mall/orders/" + order(2).getLong("id") + "/pay", new JSONObject().put("channel", "BALANCE"));
        click(activity, "余额支付");
        // Order 2 was paid through the API, so after order 1 is paid the sheet skips to the next
        // unpaid order, at 199.00.
        waitFor(() -> shows(activity, "应付 ¥199.00"));
        assertEquals("WAIT_SHIP", order(1).getString("status"));
        // Closing a pay sheet ends the queue; a payment from the open list refills the list and offers no other order.
        activity.goBack();
        activity.openOrders("待付款");
        // Of the five orders, 0 needed no payment and 1 and 2 are paid, so orders 3 and 4 remain
        // for the 待付款 list.
        waitFor(() -> findAll(activity, "去支付").size() == 2);
        click(activity, "去支付");
        click(activity, "余额支付");
        // Paying one order from the list leaves one pay button and opens no sheet for the other
        // order.
        waitFor(() -> findAll(activity, "去支付").size() == 1);
        assertTrue(find(activity, "余额支付") == null);
        activity.goBack();
        activity.openOrders("全部");
        // The quantity-two line shows x2 and twice its points price, with no cash.
        waitFor(() -> shows(activity, "x2") && shows(activity, "¥0.00 + 600 积分"));
    }

    @Test
    public void balancePaysTheOrderAndAShortBalanceIsRefused() throws Exception {
        MainActivity activity = bought("13800000001", "secret1");
        click(activity, "余额支付");
        waitFor(() -> "WAIT_SHIP".equals(order(0).optString("status")));
        // Paying from the balance must both move the order to waiting-to-ship and reduce user 1's
        // wallet.
        assertEquals("29.00", backend.users.get(1L).getString("wallet"));
        click(activity, "我的");
        click(activity, "待付款");
        waitFor(() -> shows(activity, "暂无相关订单"));
        controller.pause().stop().destroy();
        MainActivity poor = bought("13800000002", "secret2");
        click(poor, "余额支付");
        // User 2's balance is short: the order stays unpaid and the wallet keeps its 5.00.
        waitFor(() -> shows(poor, "余额不足"));
        assertEquals("WAIT_PAYMENT", order(1).getString("status"));
        assertEquals("5.00", backend.users.get(2L).getString("wallet"));
    }

    @Test
    public void weChatPayLeavesTheOrderUnpaid() throws Exception {
        MainActivity activity = bought("13800000001", "secret1");
        click(activity, "微信支付");
        waitFor(() -> shows(activity, "未检测到微信"));
        assertEquals("WAIT_PAYMENT", order(0).getString("status"));
        // Error code −2 is handled as a cancelled payment. It raises a toast and sets the flag
        // that the main screen reads when it resumes.
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("wx.type", "pay").putExtra("wx.errCode", -2)).setup();
        assertEquals("已取消支付", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("wechatPaymentReturned", false));
        // Back in the app, the pay sheet gives way and the order state is read again.
        order(0).put("status", "WAIT_SHIP");
        controller.pause().resume();
        waitFor(() -> activity.data.array("orders").toString().contains("WAIT_SHIP") && find(activity, "微信支付") == null);
    }

    @Test
    public void aShippedOrderShowsItsTrackingAndIsConfirmed() throws Exception {
        MainActivity activity = product("13800000001", "secret1", "原木抽纸 6包");
        root(activity).findViewWithTag("product_action_buy").performClick();
        click(activity, "提交订单");
        waitFor(() -> backend.orders.orders.length() == 1);
        // The order costs 300 points, as its list row shows, and leaves user 1 with 900.
        assertEquals(900, backend.users.get(1L).getLong("points"));
        // The backend marks the order shipped with a courier code and tracking number. The
        // tracking view shows the courier's display name for that code.
        backend.orders.ship(order(0).getLong("id"), "shunfeng", "SF1000200");
        activity.openOrders("待收货");
        waitFor(() -> find(activity, "查看物流") != null);
        assertTrue(shows(activity, "¥0.00 + 300 积分"));
        click(activity, "查看物流");
        waitFor(() -> shows(activity, "顺丰速运 · SF1000200"));
        assertTrue(shows(activity, "商家已发货，快递已揽收"));
        click(activity, "确认收货");
        // Confirming receipt is proven by the reloaded order data, not by a toast.
        waitFor(() -> activity.data.array("orders").toString().contains("COMPLETED"));
        activity.goBack();
        activity.closePage();
        activity.closePage();
        click(activity, "消息");
        waitFor(() -> find(activity, "交易物流") != null);
        click(activity, "交易物流");
        waitFor(() -> shows(activity, "订单已签收"));
        assertTrue(shows(activity, "订单已支付") && shows(activity, "订单已发货"));
    }

    @Test
    public void aSecondBuyerJoinsTheOpenGroup() throws Exception {
        // User 2 starts a group for product 106 through the API, so one open group with one member
        // exists before the app starts.
        as("13800000002", "secret2").post("/api/app/mall/orders", new JSONObject().put("productId", 106).put("startGroup", true));
        JSONObject group = backend.orders.groups.getJSONObject(0);
        assertEquals(1, group.getInt("currentSize"));
        // Prices are held in cents: 5900 is shown as ¥59.00.
        group.put("groupPrice", 5900);
        MainActivity activity = signedIn();
        click(activity, "商城");
        clickFirst(activity, "拼团");
        waitFor(() -> find(activity, "立即参团") != null);
        assertTrue(shows(activity, "拼团价 ¥59.00"));
        click(activity, "立即参团");
        click(activity, "提交订单");
        // Joining raises the size to 2 while the group stays open, and the new order carries the
        // same group number.
        waitFor(() -> group.optInt("currentSize") == 2);
        assertEquals("OPEN", group.getString("status"));
        assertEquals(group.getString("groupNo"), order(1).getString("groupNo"));
    }

    @Test
    public void aReplyToAMallMessageReachesTheBackend() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "商城");
        // An order placed meanwhile on another device: 消息 reloads and shows its message.
        as("13800000001", "secret1").post("/api/app/mall/orders", new JSONObject().put("productId", 103));
        click(activity, "消息");
        waitFor(() -> find(activity, "欢迎加入") != null && shows(activity, "订单已支付"));
        click(activity, "欢迎加入");
        // Opening the message must mark it read on the backend.
        waitFor(() -> backend.home.messages.optJSONObject(0).optBoolean("readFlag"));
        ((EditText) find(activity, "回复云杉商城客服…")).setText("收到，谢谢");
        click(activity, "发送");
        waitFor(() -> backend.home.messages.optJSONObject(0).has("replies"));
        assertEquals("收到，谢谢", backend.home.messages.getJSONObject(0).getJSONArray("replies").getJSONObject(0).getString("content"));
    }

    @Test
    public void aScannedCodeSearchesTheMall() throws Exception {
        // The UTF-8 hint keeps the Chinese query intact in the code. The matrix is then copied
        // pixel by pixel into a black-and-white bitmap.
        BitMatrix matrix = new QRCodeWriter().encode("耳机", BarcodeFormat.QR_CODE, 240, 240,
                java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap code = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) code.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File file = new File("target/scan.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The PNG's path is set as the scan.image system property before sign-in.
        System.setProperty("scan.image", file.getAbsolutePath());
        MainActivity activity = signedIn();
        click(activity, "商城");
        clickFirst(activity, "积分");
        // Moving to another section and category first means the earphones can only reappear
        // through the scanned search.
        click(activity, "家具");
        click(activity, "扫一扫");
        // The capture activity is built from the intent the scan tap started, and its result is
        // fed back to the main screen by hand.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(FontCaptureActivity.class, started).setup().get();
        shadowOf(activity).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        waitFor(() -> shows(activity, "降噪蓝牙耳机") && !shows(activity, "真空保温杯 500ml"));
        System.clearProperty("scan.image");
    }
}
