/*
 * Covers the "我的商城" page of the mall tab: adding and defaulting an address, filling it from a GPS
 * fix or from a point picked on the map, customer service, a merchant application, and the
 * membership card. Tests reach the page through myMall(), act by visible labels and hints, and
 * check both the screen and the backend's records. The map test runs the picker activity itself
 * and hands its result back to MainActivity.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class MallMineTest extends AppTest {
    /**
     * Signs in, opens the mall tab's own page and waits for its address entry.
     */
    private MainActivity myMall() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "商城");
        click(activity, "我的商城");
        waitFor(() -> find(activity, "收货地址") != null);
        return activity;
    }

    /**
     * User 1's stored addresses in backend data; one already exists before each test.
     */
    private JSONArray addresses() {
        return backend.users.get(1L).optJSONArray("addresses");
    }

    @Test
    public void anAddressIsAddedAndAnEmptyFieldIsRefusedFirst() throws Exception {
        MainActivity activity = myMall();
        click(activity, "收货地址");
        click(activity, "新增收货地址");
        // Saving with every field empty reports the recipient first and sends nothing.
        click(activity, "保存地址");
        settle();
        assertTrue(shows(activity, "请填写收件人"));
        assertFalse(backend.log.contains("POST /api/app/addresses"));
        type(activity, "姓名", "王小明");
        type(activity, "收件人手机号", "13900001111");
        // The region is set on the selector directly by name, not through its pickers.
        first(root(activity), RegionSelector.class).setNames("上海市", "上海市", "浦东新区");
        type(activity, "街道、小区、楼栋及门牌号", "世纪大道 100 号 8 楼");
        click(activity, "保存地址");
        waitFor(() -> addresses().length() == 2);
        // The stored line joins province, city, district and street with no separators.
        assertEquals("上海市上海市浦东新区世纪大道 100 号 8 楼", addresses().optJSONObject(1).optString("addressLine"));
        waitFor(() -> shows(activity, "世纪大道 100 号 8 楼 王小明 13900001111"));
        click(activity, "设为默认");
        // The default mark is appended after "  ·  ".
        waitFor(() -> shows(activity, "世纪大道 100 号 8 楼 王小明 13900001111  ·  默认"));
        activity.goBack();
        // The address stays listed after going back.
        assertTrue(shows(activity, "世纪大道 100 号 8 楼 王小明 13900001111"));
    }

    @Test
    public void theDevicesGpsFixIsShiftedBeforeItsPlaceIsLookedUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Presets location consent; without it, as the map test shows, a consent dialog must be
        // accepted first.
        RuntimeEnvironment.getApplication().getSharedPreferences("location-consent", 0).edit().putBoolean("amap-v1", true).apply();
        MainActivity activity = myMall();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Enables GPS so the app's location request registers a listener there.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(activity, "收货地址");
        click(activity, "新增收货地址");
        click(activity, "使用当前位置");
        // Waits for the app to listen before sending a fix.
        waitFor(() -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(120.1420);
        fix.setLatitude(30.2690);
        // The wall-clock time and the elapsed-realtime stamp both mark the fix as current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // The test expects the shifted coordinates to resolve to this street address.
        waitFor(() -> shows(activity, "中山北路 580 号西湖文化广场"));
    }

    @Test
    public void aPlacePickedOnTheMapFillsTheForm() throws Exception {
        MainActivity activity = myMall();
        click(activity, "收货地址");
        click(activity, "新增收货地址");
        click(activity, "在地图上选点");
        // The map picker was started for a result; its intent is reused to build the picker.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<AddressMapActivity> map = Robolectric.buildActivity(AddressMapActivity.class, started).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Accepts the consent dialog before the map appears.
        textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意并继续").performClick();
        waitFor(() -> first(map.get().getWindow().getDecorView(), TextureMapView.class) != null);
        TextureMapView view = first(map.get().getWindow().getDecorView(), TextureMapView.class);
        // Centres the map on a point at zoom 16; the tap below hits the middle of the view.
        view.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.277, 120.165), 16f));
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down, then up 80 ms later at the same spot, makes a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> textIn(map.get().getWindow().getDecorView(), "中山北路 580 号西湖文化广场") != null);
        textIn(map.get().getWindow().getDecorView(), "确认使用此地址").performClick();
        Activity picker = map.get();
        // Hands the picker's result code and intent back to the main activity as its result.
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> shows(activity, "中山北路 580 号西湖文化广场"));
        // The picked place also sets the region selector's district.
        assertEquals("上城区", first(root(activity), RegionSelector.class).selection().district());
    }

    @Test
    public void aServiceMessageGetsTheReceptionsReply() throws Exception {
        MainActivity activity = myMall();
        click(activity, "客服中心");
        waitFor(() -> backend.log.contains("GET /api/app/service/conversation"));
        type(activity, "请输入…", "什么时候发货？");
        click(activity, "发送");
        // Two entries: the sent message and the reply.
        waitFor(() -> backend.service.service.length() == 2);
        // The user's message comes first.
        assertEquals("什么时候发货？", backend.service.service.getJSONObject(0).getString("content"));
        waitFor(() -> shows(activity, "您好，已收到您的咨询"));
    }

    @Test
    public void aMerchantApplicationIsRecorded() throws Exception {
        MainActivity activity = myMall();
        click(activity, "商家入驻");
        click(activity, "填写入驻申请");
        type(activity, "例如：好物百货店", "晓晓小铺");
        type(activity, "姓名", "李晓");
        type(activity, "11 位手机号", "13800000001");
        type(activity, "例如：百货、食品", "食品");
        click(activity, "提交申请");
        // Exactly one application is recorded, pending review.
        waitFor(() -> backend.service.merchantApplications.length() == 1);
        JSONObject application = backend.service.merchantApplications.getJSONObject(0);
        assertEquals("晓晓小铺", application.getString("storeName"));
        assertEquals("PENDING", application.getString("status"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMembershipPageMarksTheUsersLevel() throws Exception {
        MainActivity activity = myMall();
        click(activity, "会员中心");
        waitFor(() -> shows(activity, "普通会员"));
        assertTrue(shows(activity, "当前等级"));
        // The card's metal is as solid when it is drawn again.
        Drawable metal = find(activity, "购物会员卡，与广告等级独立").getBackground();
        Bitmap drawn = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        metal.setBounds(0, 0, 100, 60);
        metal.draw(new Canvas(drawn));
        // Clears the bitmap to transparent between the two draws.
        drawn.eraseColor(0);
        metal.draw(new Canvas(drawn));
        // The centre pixel after the second draw is fully opaque.
        assertEquals(0xFF, Color.alpha(drawn.getPixel(50, 30)));
    }
}
