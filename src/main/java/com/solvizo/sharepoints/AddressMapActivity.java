/*
 * Lets the user choose a delivery location and returns it to the caller as a JSON string in the
 * "place" result extra. The location can come from the region selector plus typed detail, a
 * keyword search within the chosen region, a pin fixed at the centre of an AMap view, or a device
 * location fix. onCreate builds the views and calls loadConfig. If the config has a map key and
 * consent is given, createMap follows. Network calls run on a two-thread pool and post back to the
 * main handler. Each async step captures the request counter and drops its result if the counter
 * has moved or the activity is closed. The field selected holds the last applied place until
 * invalidateSelection clears it.
 */
package com.solvizo.sharepoints;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AddressMapActivity extends FontActivity {
    /**
     * Worker results are posted through this handler so views are only touched on the main thread;
     * onDestroy empties its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads let config, search and reverse lookups overlap, so arrival order means nothing;
     * only the request counter decides which result is applied.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private ApiClient api; private NativeDesign ui; private TextureMapView mapView; private AMap map;
    private LinearLayout mapHost; private LinearLayout results; private EditText keyword; private EditText detail;
    private RegionSelector region;
    private Button find; private Button confirm; private Button locateButton; private TextView status;
    /**
     * request is a generation counter, bumped by invalidateSelection, by tapping a search card and
     * by onDestroy. selected holds the last place passed to applyPlace, and its location fields
     * are copied into the result.
     */
    private DeviceLocation locator; private int request; private JSONObject selected;
    /**
     * applyingPlace stops the detail watcher from clearing selected while applyPlace writes the
     * text. searchReady and configMessage stay at these defaults until config loads, so an early
     * search or locate only shows the message. selectRequested is set only by user map gestures.
     */
    private boolean applyingPlace; private boolean searchReady; private String configMessage = "正在连接地址服务，请稍候"; private boolean selectRequested; private boolean closed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().setStatusBarColor(AppTheme.BG); getWindow().setNavigationBarColor(AppTheme.BG); ui = new NativeDesign(this);
        // The base URL and session token come from intent extras; every later request goes through
        // this client.
        api = new ApiClient(getIntent().getStringExtra("baseUrl")); api.setSessionToken(getIntent().getStringExtra("token"));
        // The locator gets a supplier rather than the client itself.
        locator = new DeviceLocation(this, () -> api);
        LinearLayout root = ui.vertical(); root.setBackgroundColor(AppTheme.BG); root.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(16));
        // Padding is recomputed from the fixed 12/16dp base plus the insets, so repeated inset
        // dispatches do not accumulate.
        root.setOnApplyWindowInsetsListener((rootView, insets) -> { root.setPadding(ui.dp(16), ui.dp(12) + insets.getSystemWindowInsetTop(), ui.dp(16), ui.dp(16) + insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout top = ui.horizontal(); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(AppNavigation.back(this, ui, view -> finish()), new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        TextView heading = ui.plainText("选择收货位置", AppTheme.TEXT, 19, true); LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); titleParams.leftMargin = ui.dp(10); top.addView(heading, titleParams); root.addView(top);
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        LinearLayout content = ui.vertical(); content.setPadding(0, ui.dp(16), 0, ui.dp(16)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout regionSection = ui.vertical(); regionSection.setPadding(ui.dp(14), ui.dp(16), ui.dp(14), ui.dp(16));
        regionSection.setBackground(ui.solid(Color.WHITE, 18, AppTheme.STROKE, 1)); regionSection.addView(ui.plainText("所在地区", AppTheme.TEXT, 15, true));
        // savedOrExtra prefers restored state, so a recreated activity keeps the user's region
        // instead of the caller's original one.
        region = new RegionSelector(this, ui); regionSection.addView(region, DeliveryAddressForm.gap(ui, 12)); region.setNames(savedOrExtra(saved, "province"), savedOrExtra(saved, "city"), savedOrExtra(saved, "district"));
        content.addView(regionSection);
        LinearLayout searchRow = ui.horizontal(); keyword = field("搜索小区、街道或商场", 100); keyword.setContentDescription("地点搜索关键词"); keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the search IME action is consumed; returning false leaves other actions to default
        // handling.
        keyword.setOnEditorActionListener((view, action, event) -> { if (action != EditorInfo.IME_ACTION_SEARCH) return false; search(); return true; });
        searchRow.addView(keyword, new LinearLayout.LayoutParams(0, ui.dp(50), 1)); find = ui.primary("搜索"); find.setOnClickListener(view -> search()); LinearLayout.LayoutParams findParams = new LinearLayout.LayoutParams(ui.dp(76), ui.dp(50)); findParams.leftMargin = ui.dp(12); searchRow.addView(find, findParams); content.addView(searchRow, DeliveryAddressForm.gap(ui, 16));
        status = ui.plainText("省市区可直接选择，地图和搜索连接中…", AppTheme.MUTED, 12, false); content.addView(status, DeliveryAddressForm.gap(ui, 10));
        mapHost = ui.vertical(); mapHost.setBackground(ui.solid(Color.WHITE, 18, AppTheme.STROKE, 1)); mapHost.setClipToOutline(true);
        // The map area is 200dp on compact-height screens and 250dp otherwise; createMap applies
        // the same rule again.
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(ui.compactHeight() ? 200 : 250)); mapParams.topMargin = ui.dp(14); content.addView(mapHost, mapParams);
        locateButton = ui.outline("定位到当前位置"); locateButton.setOnClickListener(view -> locate()); LinearLayout.LayoutParams locateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48));
        locateParams.topMargin = ui.dp(12); content.addView(locateButton, locateParams);
        results = ui.vertical(); content.addView(results, DeliveryAddressForm.gap(ui, 12)); detail = DeliveryAddressForm.input(content, ui, "详细地址", "街道、小区、楼栋及门牌号", 400, true);
        // The keyword is restored only from saved state, never from the intent.
        detail.setText(savedOrExtra(saved, "detail")); if (saved != null) keyword.setText(saved.getString("keyword",""));
        TextView hint = ui.plainText("地图选点会填写街道位置，请继续补充楼栋和门牌号。", AppTheme.MUTED, 12, false); content.addView(hint, DeliveryAddressForm.gap(ui, 8));
        confirm = ui.primary("确认使用此地址"); confirm.setOnClickListener(view -> confirmAddress()); root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(50)));
        setContentView(root);
        // A region change makes any picked place and search results stale, since searches are
        // scoped to the old region, so both are cleared.
        region.onChange(() -> { invalidateSelection(); results.removeAllViews(); status.setText("地区已更新，可填写详细地址或搜索该地区的地点"); });
        detail.addTextChangedListener(new TextWatcher() {
            // Hand edits to detail drop the picked place so its coordinates are not returned with
            // different text; the button state is refreshed on every edit.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if (!applyingPlace) invalidateSelection(); updateConfirm(); }
            @Override public void afterTextChanged(Editable editable) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        // The saved bundle is passed along so a map created later can restore its state from it.
        updateConfirm(); loadConfig(saved);
    }

    private EditText field(String hintText, int maxLength) { EditText input = new EditText(this); input.setVerticalScrollBarEnabled(false); input.setSingleLine(); input.setTextSize(14); input.setTextColor(AppTheme.TEXT); input.setHintTextColor(AppTheme.FAINT); input.setHint(hintText); input.setPadding(ui.dp(13),0,ui.dp(13),0); input.setBackground(ui.solid(Color.WHITE, 12, AppTheme.STROKE, 1)); input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(maxLength)}); return input; }
    /**
     * Confirm needs a complete province/city/district selection and non-blank detail; the null
     * check tolerates calls made before the button exists.
     */
    private void updateConfirm() { if (confirm != null) confirm.setEnabled(region.selection().complete() && !detail.getText().toString().trim().isEmpty()); }
    /**
     * The result is built from selection.fields(), with address set to the region prefix, a space
     * and the trimmed detail. For example, prefix "A B C" and detail "No. 5" give "A B C No. 5".
     */
    private void confirmAddress() {
        if (!region.selection().complete()) { message("请先选择完整的省、市、区县"); return; }
        String street = detail.getText().toString().trim(); if (street.isEmpty()) { detail.setError("请补充街道、小区及门牌号"); return; }
        RegionData.Selection selection = region.selection(); JSONObject result = selection.fields();
        try { result.put("address", selection.prefix() + " " + street).put("detail", street);
            // location and coordinateSystem are copied only if a place is still selected and has
            // them. A typed-only address therefore carries no coordinates.
            if (selected != null) for (String item : new String[]{"location","coordinateSystem"}) if (selected.has(item)) result.put(item, selected.opt(item));
        } catch (Exception ignored) {}
        setResult(RESULT_OK, new Intent().putExtra("place", result.toString())); finish();
    }
    /**
     * Reads region names from province/city/district, falling back to the search keys
     * pname/cityname/adname. If they do not form a complete selection, it tries parsing the
     * free-text address. The local selected shadows the field.
     */
    private void applyPlace(JSONObject place) {
        RegionData regions = RegionData.get(this);
        RegionData.Selection selected = regions.names(place.optString("province", place.optString("pname")), place.optString("city", place.optString("cityname")), place.optString("district", place.optString("adname")));
        if (!selected.complete()) { RegionData.Parsed parsed = regions.parse(place.optString("address")); if (parsed.selection.complete()) selected = parsed.selection; }
        // applyingPlace brackets the detail write so the watcher keeps the selection.
        // this.selected is assigned only after the region and detail writes, so any invalidation
        // those writes trigger cannot wipe it.
        applyingPlace = true; region.setSelection(selected); detail.setText(regions.detail(place.optString("address"), selected)); applyingPlace=false; this.selected=place; updateConfirm();
        status.setText(selected.complete() ? "已选择位置，请核对地区并补充门牌号" : "请补齐省市区，再核对详细地址");
    }
    /**
     * A non-null bundle is used even when it lacks the key, which yields null rather than falling
     * back to the intent.
     */
    private String savedOrExtra(Bundle saved, String name) { return saved == null ? getIntent().getStringExtra(name) : saved.getString(name); }

    /**
     * Fetches the address config. If the key is empty, it shows a fallback panel whose retry
     * button reruns this method with the same bundle. Otherwise it offers an open-map button and
     * asks for consent at once.
     */
    private void loadConfig(Bundle saved) {
        worker.execute(() -> { try { JSONObject object = api.get("/api/app/address-location/config"); String key = object.optString("androidKey");
                    main.post(() -> { if (closed) return; searchReady = object.optBoolean("searchEnabled"); configMessage = object.optString("message", "地址服务尚未配置，请联系平台");
                        // Height -2 is WRAP_CONTENT, so the panel shrinks to fit its text;
                        // createMap restores the fixed height.
                        if (key.isEmpty()) { status.setText(configMessage); mapHost.getLayoutParams().height=-2; mapHost.requestLayout(); mapHost.removeAllViews(); mapHost.setPadding(ui.dp(16),ui.dp(16),ui.dp(16),ui.dp(16));
                            mapHost.addView(ui.plainText("地图服务暂不可用\n\n可直接选择省市区，填写下方详细地址并确认。", AppTheme.MUTED, 14, false)); Button retry = ui.outline("重新检查位置服务"); retry.setOnClickListener(view -> loadConfig(saved)); mapHost.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48))); return; }
                        // Consent is requested immediately and again from the button if needed.
                        // createMap ignores repeat calls once mapView exists, so a second consent
                        // cannot build a second map.
                        status.setText("可搜索地点；同意位置服务后可使用地图"); mapHost.removeAllViews(); Button open = ui.outline("打开高德地图"); open.setOnClickListener(click -> DeviceLocation.consent(this, () -> createMap(key, saved)));
                        mapHost.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48))); DeviceLocation.consent(this, () -> createMap(key, saved)); });
        } catch (Exception error) { main.post(() -> { if (!closed) status.setText("连接失败，请检查网络，或返回手动填写"); }); } });
    }

    /**
     * Does nothing after destroy or once a map exists. Privacy flags and the key are set before
     * the TextureMapView is constructed.
     */
    private void createMap(String key, Bundle saved) {
        if (closed || mapView != null) return;
        try {
            MapsInitializer.updatePrivacyShow(this, true, true); MapsInitializer.updatePrivacyAgree(this, true); MapsInitializer.setApiKey(key);
            // The fixed height is reapplied because the no-key fallback may have left the host at
            // wrap content.
            ViewGroup.LayoutParams mapParams = mapHost.getLayoutParams(); mapParams.height = ui.dp(ui.compactHeight() ? 200 : 250); mapHost.requestLayout(); mapHost.removeAllViews(); mapHost.setPadding(0,0,0,0);
            FrameLayout mapStack = new FrameLayout(this); mapHost.addView(mapStack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Passing saved lets the map restore the state it wrote in onSaveInstanceState.
            mapView = new TextureMapView(this); mapView.onCreate(saved); mapStack.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            map = mapView.getMap(); map.getUiSettings().setZoomControlsEnabled(false); map.getUiSettings().setScaleControlsEnabled(true); map.getUiSettings().setRotateGesturesEnabled(false);
            // A pin drawn at the overlay centre while the map moves beneath it, so the camera
            // target is the picked point. The canvas is scaled by density so coordinates are in
            // dp. In the 40x60dp view the centre is (20,30), the head circle spans y 11–39, the
            // tip is at y 51 and the shadow spans y 47–53.
            View marker = new View(this) {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                protected void onDraw(Canvas canvas) {
                    float density = getResources().getDisplayMetrics().density;
                    canvas.scale(density, density);
                    float centerX = getWidth() / density / 2f;
                    float centerY = getHeight() / density / 2f;
                    paint.setColor(0x22000000); canvas.drawOval(centerX - 14, centerY + 17, centerX + 14, centerY + 23, paint);
                    paint.setColor(AppTheme.BRAND);
                    Path pin = new Path(); pin.moveTo(centerX, centerY + 21); pin.lineTo(centerX - 11, centerY); pin.lineTo(centerX + 11, centerY); pin.close();
                    canvas.drawPath(pin, paint); canvas.drawCircle(centerX, centerY - 5, 14, paint);
                    paint.setColor(Color.WHITE); canvas.drawCircle(centerX, centerY - 5, 5, paint);
                }
            };
            marker.setContentDescription("地图中心选点标记");
            mapStack.addView(marker, new FrameLayout.LayoutParams(ui.dp(40), ui.dp(60), Gravity.CENTER));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.0, 105.0), 4f));
            // On down, ancestors including the ScrollView are told not to intercept, so drags pan
            // the map instead of scrolling; this is released on up or cancel. A move clears the
            // selection and flags the next camera stop for reverse lookup.
            map.setOnMapTouchListener(event -> {
                int action = event.getActionMasked();
                if (action == android.view.MotionEvent.ACTION_DOWN) mapHost.getParent().requestDisallowInterceptTouchEvent(true);
                if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) mapHost.getParent().requestDisallowInterceptTouchEvent(false);
                if (action == android.view.MotionEvent.ACTION_MOVE) { invalidateSelection(); selectRequested = true; }
            });
            // A tap flags the selection and animates to the point at zoom 16; the camera-finish
            // callback then looks up that spot.
            map.setOnMapClickListener(point -> { invalidateSelection(); selectRequested = true; map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16f)); });
            map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                public void onCameraChange(CameraPosition position) {}
                public void onCameraChangeFinish(CameraPosition position) {
                    // The flag is cleared before the lookup, so one gesture yields one request.
                    // Programmatic moves clear it first and trigger nothing.
                    if (selectRequested) { selectRequested = false; reverse(position.target.longitude, position.target.latitude, "GCJ02"); }
                }
            });
            // The map is created after the activity has already resumed, so it is resumed here by
            // hand; later lifecycle calls are forwarded by onResume and onPause.
            mapView.onResume(); status.setText("拖动地图选点，也可搜索地点或自动定位");
        } catch (Throwable error) { mapHost.removeAllViews(); status.setText("地图暂不可用，可搜索地点或返回手动填写"); }
    }

    /**
     * Bumping request makes every in-flight callback discard its result. The search button is
     * re-enabled because a pending search's reply will now be ignored.
     */
    private void invalidateSelection() { request++; selectRequested=false; selected=null; if (find != null) { find.setEnabled(true); find.setText("搜索"); } updateConfirm(); }

    private void locate() {
        // request is captured after invalidation, so only this fix can apply; any later action
        // supersedes it.
        if (!searchReady) { message(configMessage); return; } invalidateSelection(); int capture = request; status.setText("正在获取当前位置…");
        locator.request(location -> { if (closed || capture != request) return;
                // Only GCJ02 fixes move the camera here, with selectRequested cleared so the move
                // does not trigger a second lookup. GPS fixes are recentred in reverse from the
                // service's returned location.
                if (map != null && "GCJ02".equals(location.system)) { selectRequested=false; map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude,location.longitude),16f)); }
                reverse(location.longitude, location.latitude, location.system);
            }, error -> { if (!closed && capture == request) message(error); });
    }

    private void reverse(double longitude, double latitude, String system) {
        // reverse invalidates again itself, giving each lookup its own generation even when called
        // from locate. The coordinates are appended with Double.toString.
        invalidateSelection(); int capture=request; worker.execute(() -> { try { JSONObject place=api.get("/api/app/address-location/reverse?longitude="+longitude+"&latitude="+latitude+"&coordinateSystem="+system);
                    main.post(() -> { if (closed || capture!=request) return; if (place.optString("address").isEmpty()) { message("此处没有完整地址，请搜索附近地点或手动填写"); return; }
                        // The location string is "lng,lat", so parts[1] is the latitude. For
                        // example "120.5,30.25" gives LatLng(30.25, 120.5). A malformed value is
                        // ignored.
                        applyPlace(place); if (map != null && "GPS".equals(system)) { String[] parts=place.optString("location").split(","); if(parts.length==2) try { map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(parts[1]),Double.parseDouble(parts[0])),16f)); } catch(Exception ignored){} } });
                } catch(Exception error) { main.post(() -> { if(capture==request&&!closed) message(serviceError(error, "地址查询暂不可用，请稍后重试或手动填写")); }); } });
    }

    private void search() {
        // Both config readiness and a complete region are required because the query is scoped by
        // the region's searchCode.
        if (!searchReady) { message(configMessage); return; } if (!region.selection().complete()) { message("请先依次选择省、市、区县"); return; }
        // invalidateSelection runs before the button is disabled, because it re-enables the
        // button.
        String value=keyword.getText().toString().trim(); String city=region.selection().searchCode(); if(value.length()<2){ keyword.setError("请输入至少两个字的地点名称"); return; } invalidateSelection(); int capture=request; find.setEnabled(false); find.setText("搜索中"); status.setText("正在搜索所选地区…"); results.removeAllViews();
        android.view.inputmethod.InputMethodManager input=(android.view.inputmethod.InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(input!=null) input.hideSoftInputFromWindow(keyword.getWindowToken(),0);
        // Each card's full address skips the city when it equals the province, so "X","X","Y"
        // yields "XY" plus street and name. Tapping bumps request to drop pending replies, applies
        // a GCJ02 place with the city falling back to the province, clears the cards and recentres
        // with selectRequested cleared. Parse errors are ignored.
        worker.execute(() -> { try { JSONObject data=api.get("/api/app/address-location/search?keyword="+Uri.encode(value)+"&city="+Uri.encode(city)); main.post(() -> { if(closed||capture!=request)return; find.setEnabled(true); find.setText("搜索"); JSONArray array=data.optJSONArray("places"); if(array==null||array.length()==0){ message("未找到地点，可调整关键词或手动填写详细地址"); return; } status.setText("找到 "+array.length()+" 个地点，点击选择"); for(int i=0;i<array.length();i++){ JSONObject item=array.optJSONObject(i); if(item==null)continue; String province=item.optString("pname"), cityName=item.optString("cityname"), district=item.optString("adname"); String fullAddress=province+(province.equals(cityName)?"":cityName)+district+item.optString("address")+item.optString("name"); LinearLayout card=ui.vertical(); card.setPadding(ui.dp(14),ui.dp(14),ui.dp(14),ui.dp(14)); card.setBackground(ui.solid(Color.WHITE,12,AppTheme.STROKE,1)); card.addView(ui.plainText(item.optString("name"), AppTheme.TEXT,14,true)); card.addView(ui.plainText(cityName+district+item.optString("address"), AppTheme.MUTED,12,false),DeliveryAddressForm.gap(ui,5)); ui.bindClick(card, view -> { request++; try { applyPlace(new JSONObject().put("address",fullAddress).put("province",province).put("city",!cityName.isEmpty()?cityName:province).put("district",district).put("location",item.optString("location")).put("coordinateSystem","GCJ02")); results.removeAllViews(); if(map!=null){ String[] parts=item.optString("location").split(","); if(parts.length==2) { selectRequested=false; map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(parts[1]),Double.parseDouble(parts[0])),16f)); } } } catch(Exception ignored){} }); results.addView(card,DeliveryAddressForm.gap(ui,i==0?0:8)); } }); } catch(Exception error){ main.post(() -> { if(!closed&&capture==request){ find.setEnabled(true); find.setText("搜索"); message(serviceError(error, "地点查询暂不可用，可手动填写详细地址")); } }); } });
    }

    /**
     * The exception message is shown only if it has a CJK ideograph and is under 260 characters; a
     * null or other message gives the fallback.
     */
    private String serviceError(Exception error, String fallback) { String text=error.getMessage(); return text!=null&&text.matches("(?s).*[\u4e00-\u9fff].*")&&text.length()<260?text:fallback; }
    /**
     * Each message goes both to the status line and to a toast, and is skipped after destroy.
     */
    private void message(String value) { if (!closed) { status.setText(value); Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); } }
    /**
     * Only results for request code 1071 are forwarded to the locator.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants) { super.onRequestPermissionsResult(code,permissions,grants); if(code==1071) locator.permissionResult(); }
    @Override protected void onResume(){super.onResume(); if(mapView!=null)mapView.onResume();}
    /**
     * The map is paused before super, mirroring onResume, which resumes it after super.
     */
    @Override protected void onPause(){ if(mapView!=null)mapView.onPause(); super.onPause();}
    /**
     * Pending location requests stop whenever the activity leaves the screen.
     */
    @Override protected void onStop(){ locator.cancel(); super.onStop();}
    /**
     * Region names, detail and keyword are saved so onCreate can restore them via savedOrExtra.
     * The map writes its own state into the same bundle.
     */
    @Override protected void onSaveInstanceState(Bundle outState){super.onSaveInstanceState(outState); if(mapView!=null)mapView.onSaveInstanceState(outState); RegionData.Selection fields=region.selection(); outState.putString("province",fields.province()); outState.putString("city",fields.city()); outState.putString("district",fields.district()); outState.putString("detail",detail.getText().toString()); outState.putString("keyword",keyword.getText().toString());}
    /**
     * closed and request are set first, so callbacks already running see the activity as gone.
     * Queued posts are removed and shutdownNow interrupts the workers.
     */
    @Override protected void onDestroy(){closed=true; request++; main.removeCallbacksAndMessages(null); locator.close(); if(mapView!=null)mapView.onDestroy(); worker.shutdownNow(); super.onDestroy();}
}
