/*
 * Builds a store customer-service chat screen: a header with store avatar and title, an optional
 * product card for the product being discussed, a scrolling message thread, a status notice line,
 * and a composer with quick chips, text or hold-to-talk input, and emoji and tool trays. The panel
 * does no networking itself. Every user intent goes out through the Actions callback, and the host
 * pushes results back through update, identities, reception, error and insets. Sends run one at a
 * time: the sending flag stays set until the host runs the done or fail runnable it was given.
 * Voice playback is shared with the VoicePlayer singleton through a listener keyed by
 * "store:"-prefixed message ids, and release, also run on detach, stops recording and removes that
 * listener.
 */
package com.solvizo.sharepoints;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvizo.sharepoints.NativeDesign.AvatarView;
import com.solvizo.sharepoints.NativeDesign.ProductImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 展示整会话且没有遮挡的完整底部客服输入面板，仅负责展示并上报用户意图。 */
final class StoreChatPanel extends LinearLayout {
    /**
     * Callbacks the host implements. album and camera fall back to photo, so a host that overrides
     * only photo still serves both tray entries; transcript does nothing unless overridden.
     */
    interface Actions {
        void back();
        void store();
        void retry();
        void orders();
        void feedback();
        void product(long id);
        /**
         * sendBody keeps the panel in its sending state until one of these two runnables runs, so
         * a host that calls neither blocks every later send.
         */
        void send(JSONObject body, Runnable done, Runnable fail);
        void photo();
        default void album() { photo(); }
        default void camera() { photo(); }
        /**
         * Receives the recorded file and its length in seconds, both taken from the array
         * VoiceRecorder.stop returns.
         */
        void voice(File audio, int seconds);
        default void transcript(long messageId) {}
    }

    final Activity activity; final NativeDesign ui; final String baseUrl; final Actions actions;
    final AvatarView storeAvatar; final TextView storeTitle, subtitle; final ScrollView thread;
    final LinearLayout log; final TextView notice;
    final LinearLayout composer; final EditText input; final Button hold; final TextView send, newMessages, automatic; final ImageView more;
    final LinearLayout extras; final VoiceRecorder recorder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both maps are keyed by "store:" plus the message id and are cleared on every re-render, so
     * voiceState only reaches rows currently on screen.
     */
    private final Map<String, TextView> voiceLabels = new HashMap<>();
    private final Map<String, VoicePlayIconView> voiceWaves = new HashMap<>();
    /**
     * signature holds the JSON text of the last rendered message array; empty means nothing has
     * been rendered yet, which update treats as a first load.
     */
    String storeLogo = "", userName = "我", userAvatar = "", signature = "";
    /**
     * retryText and retryKey remember the last text that has not yet been confirmed as sent, so
     * sending the same text again reuses the same requestKey.
     */
    String retryText = "", retryKey = "", storeName, extraMode = "";
    /**
     * downY is the raw Y of the press on the hold button and drives slide-up cancel; lastIme is
     * the last keyboard height seen by insets.
     */
    boolean sending, voiceMode; float downY; int lastIme, safeBottom;
    /**
     * The player is a shared singleton, so errors are shown only for ids carrying this panel's
     * "store:" prefix.
     */
    private final VoicePlayer.Listener voiceListener = new VoicePlayer.Listener() {
        @Override public void onStart(String id) { voiceState(id, true); }
        @Override public void onStop(String id) { voiceState(id, false); }
        @Override public void onError(String id, String message) { if (id.startsWith("store:")) message(message); }
    };
    /**
     * Posted 60 seconds after recording starts; it finishes the recording and sends it as if the
     * finger had been lifted.
     */
    private final Runnable maxVoice = () -> finishVoice(false);

    JSONObject product; View contextCard; TextView compactContext;

    /**
     * initial must not be null, because its trimmed value decides whether the send button or the
     * more button shows first; productContext may be null.
     */
    StoreChatPanel(Activity context, NativeDesign design, String url, String name, JSONObject productContext, String initial, Actions callback) {
        super(context); activity = context; ui = design; baseUrl = url; actions = callback; product = productContext;
        storeName = name; recorder = new VoiceRecorder(context, true); setOrientation(VERTICAL);
        setFocusableInTouchMode(true); setBackgroundColor(0xFFF6F6F8);
        LinearLayout head = ui.horizontal(); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8)); head.setBackgroundColor(0xFFFFFFFF);
        ImageView back = icon(R.drawable.ic_app_back, "返回", callback::back); head.addView(back, new LayoutParams(ui.dp(40), ui.dp(44)));
        storeAvatar = new AvatarView(context, name); storeAvatar.bind("", name, url); storeAvatar.setContentDescription("店铺头像：" + name);
        LayoutParams sa = new LayoutParams(ui.dp(40), ui.dp(40)); sa.rightMargin = ui.dp(10); head.addView(storeAvatar, sa); storeAvatar.setOnClickListener(v -> actions.store());
        LinearLayout titles = ui.vertical(); storeTitle = ui.plainText(name, 0xFF272A31, 17, true); storeTitle.setMaxLines(1); storeTitle.setEllipsize(TextUtils.TruncateAt.END); titles.addView(storeTitle);
        subtitle = ui.plainText("店铺客服 · 放心沟通", 0xFF8B7562, 10, false); titles.addView(subtitle, gap(3));
        head.addView(titles, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(icon(R.drawable.ic_commerce_store, "进入店铺", callback::store), new LayoutParams(ui.dp(40), ui.dp(44)));
        addView(head);
        if (productContext != null && productContext.optLong("id") > 0) {
            contextCard = productCard(productContext, true); addView(contextCard);
            compactContext = ui.plainText("正在咨询：" + productContext.optString("name"), 0xFF897464, 11, true);
            compactContext.setMaxLines(1); compactContext.setEllipsize(TextUtils.TruncateAt.END);
            compactContext.setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7)); compactContext.setVisibility(GONE);
            compactContext.setOnClickListener(v -> callback.product(productContext.optLong("id"))); addView(compactContext);
        }
        thread = new ScrollView(context); thread.setVerticalScrollBarEnabled(false); thread.setFillViewport(true); thread.setClipToPadding(false); thread.setPadding(ui.dp(12), ui.dp(14), ui.dp(12), ui.dp(12));
        log = ui.vertical(); thread.addView(log, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the thread fill all space left between the header and the
        // composer.
        addView(thread, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        newMessages = ui.plainText("有新消息 · 点击查看 ↓", 0xFF347567, 12, true); newMessages.setGravity(Gravity.CENTER); newMessages.setPadding(0, ui.dp(8), 0, ui.dp(8)); newMessages.setVisibility(GONE); newMessages.setOnClickListener(v -> bottom()); addView(newMessages);
        // The notice also acts as a retry button: a tap calls retry whatever text it currently
        // shows.
        notice = ui.plainText("正在加载会话…", 0xFF8C8D99, 10, false); notice.setGravity(Gravity.CENTER); notice.setPadding(ui.dp(12), ui.dp(5), ui.dp(12), ui.dp(5)); notice.setOnClickListener(v -> callback.retry()); addView(notice);

        composer = ui.vertical(); composer.setBackgroundColor(0xFFFFFFFF);
        HorizontalScrollView chipScroll = new HorizontalScrollView(context); chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = ui.horizontal(); chips.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(4));
        // Switching to a human agent sends a HUMAN body with empty text and no completion action,
        // so the input is left untouched.
        chips.addView(chip("转人工", () -> sendBody(body("HUMAN", ""), null)));
        // Stays hidden until reception reports autoEnabled.
        automatic = chip("自动接待", () -> sendBody(body("BOT", ""), null)); automatic.setVisibility(GONE); chips.addView(automatic);
        // These chips only fill the input through ask; the user still has to tap send.
        chips.addView(chip("商品咨询", () -> ask("您好，想了解这件商品的规格和使用说明。")));
        chips.addView(chip("发货售后", () -> ask("您好，想咨询发货时间和售后服务。")));
        chips.addView(chip("我的订单", callback::orders));
        chips.addView(chip("服务评价", callback::feedback));
        chipScroll.addView(chips); composer.addView(chipScroll);

        LinearLayout bar = ui.horizontal(); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(10));
        bar.addView(icon(R.drawable.ic_friends_mic, "切换语音输入", this::toggleVoice), new LayoutParams(ui.dp(38), ui.dp(44)));
        FrameLayout field = new FrameLayout(context); input = new EditText(context); input.setVerticalScrollBarEnabled(false); input.setTextColor(0xFF30343C); input.setHintTextColor(0xFF999DA5); input.setTextSize(14);
        input.setHint("想了解什么，聊聊吧"); input.setMinHeight(ui.dp(44)); input.setMaxLines(4); input.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        input.setBackground(ui.solid(0xFFF5F6F7, 14, 0xFFEAECEF, 1)); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); input.setText(initial); field.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hold = ui.outline("按住说话"); hold.setVisibility(GONE); hold.setMinHeight(ui.dp(44)); 
        // The handler returns true for every event, so the button keeps receiving the gesture
        // through ACTION_UP. The label and the 60-second limit are set only when recorder.start
        // succeeds. Lifting the finger more than 65dp above the press point cancels: at density 3,
        // a press at 1200px and a release at 990px is above the 1005px line, so the recording is
        // dropped. A system ACTION_CANCEL always discards.
        hold.setOnTouchListener((v, e) -> { 
            switch (e.getActionMasked()) { 
                case MotionEvent.ACTION_DOWN: 
                    downY = e.getRawY(); 
                    if (recorder.start(this::message)) { 
                        hold.setText("松开发送 · 上滑取消"); 
                        handler.postDelayed(maxVoice, 60_000); 
                    } 
                    break; 
                case MotionEvent.ACTION_UP: 
                    finishVoice(e.getRawY() < downY - ui.dp(65)); 
                    break; 
                case MotionEvent.ACTION_CANCEL: 
                    finishVoice(true); 
                    break; 
            } 
            return true; 
        }); 
        field.addView(hold, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); bar.addView(field, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(icon(R.drawable.ic_friends_emoji, "表情", this::emoji), new LayoutParams(ui.dp(35), ui.dp(44)));
        bar.addView(icon(R.drawable.ic_mall_cat_bag, "发送咨询商品", () -> {
            // Sending a product card needs a context product with a positive id; otherwise the
            // user only gets a hint.
            if (product == null || product.optLong("id") <= 0) { message("请从商品详情选择咨询商品"); return; }
            sendBody(productBody(product.optLong("id")), null);
        }), new LayoutParams(ui.dp(35), ui.dp(44)));
        send = ui.plainText("发送", 0xFFFFFFFF, 13, true); send.setGravity(Gravity.CENTER); send.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12)); send.setMinHeight(ui.dp(44)); 
        send.setBackground(ui.gradient(14, new int[]{0xFFDB6952, 0xFFBD4936}, 0, 0)); send.setOnClickListener(v -> sendText()); bar.addView(send, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        more = icon(R.drawable.ic_friends_chat_plus, "更多咨询工具", this::attachments); bar.addView(more, new LayoutParams(ui.dp(35), ui.dp(44)));
        // The send and more buttons swap places depending on whether the text is blank; the
        // TextWatcher below keeps them in step as the user types.
        send.setVisibility(initial.trim().isEmpty() ? GONE : VISIBLE); more.setVisibility(initial.trim().isEmpty() ? VISIBLE : GONE);
        composer.addView(bar);
        extras = ui.vertical(); extras.setVisibility(GONE); composer.addView(extras); addView(composer);

        storeTitle.setOnClickListener(v -> actions.store());
        input.setHint("请输入…");
        // A tap on the input closes any open tray. Returning false lets the EditText still handle
        // the touch for focus and cursor placement.
        input.setOnTouchListener((v, e) -> { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) extras.setVisibility(GONE); return false; });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { boolean empty = s.toString().trim().isEmpty(); send.setVisibility(empty ? GONE : VISIBLE); more.setVisibility(empty ? VISIBLE : GONE); }
            @Override public void afterTextChanged(Editable e) {}
        });
    }

    private LayoutParams gap(int v) { LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = ui.dp(v); return p; }
    private ImageView icon(int res, String label, Runnable click) {
        ImageView view = new ImageView(activity); view.setImageResource(res); view.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        view.setContentDescription(label); view.setOnClickListener(v -> click.run()); return view;
    }
    private TextView chip(String text, Runnable click) {
        TextView chip = ui.plainText(text, 0xFF615C56, 11, true); chip.setGravity(Gravity.CENTER); chip.setMinHeight(ui.dp(36));
        chip.setPadding(ui.dp(11), ui.dp(7), ui.dp(11), ui.dp(7)); chip.setBackground(ui.solid(0xFFF7F5F1, 9, 0xFFEDE7DE, 1));
        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.rightMargin = ui.dp(6); chip.setLayoutParams(p); chip.setOnClickListener(v -> click.run()); return chip;
    }
    /**
     * composerCard selects between two styles. The header version is flat with a border, a 44dp
     * image and a one-line name. The message bubble version has rounded corners, a 62dp image and
     * a two-line name. The view tag tells the two apart. Image paths starting with "/" are
     * prefixed with baseUrl.
     */
    View productCard(JSONObject item, boolean composerCard) {
        LinearLayout card = ui.horizontal(); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(ui.dp(10), ui.dp(9), ui.dp(10), ui.dp(9));
        card.setBackground(ui.solid(0xFFFFFFFF, composerCard ? 0 : 14, composerCard ? 0xFFECEDEF : 0, 1));
        card.setTag(composerCard ? "store_chat_product_context" : "store_chat_product_message");
        ProductImageView image = new ProductImageView(activity, item.optString("name", "商品")); String url = item.optString("imageUrl"); image.load(url.startsWith("/") ? baseUrl + url : url);
        card.addView(image, new LayoutParams(ui.dp(composerCard ? 44 : 62), ui.dp(composerCard ? 44 : 62)));
        LinearLayout text = ui.vertical(); text.setPadding(ui.dp(9), 0, ui.dp(7), 0);
        TextView name = ui.plainText(item.optString("name", "咨询商品"), 0xFF30343C, 12, true); name.setMaxLines(composerCard ? 1 : 2); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name);
        // The price follows mallType. For example, POINTS with pointsPrice 120 gives "120积分",
        // CONTRIBUTION uses equityPrice with "贡献值", any other type shows cashPrice after "¥" when
        // present, and otherwise the price is empty. A priceLabel field replaces all of these.
        String price = "POINTS".equals(item.optString("mallType")) ? item.optString("pointsPrice", "0") + "积分" : "CONTRIBUTION".equals(item.optString("mallType")) ? item.optString("equityPrice", "0") + "贡献值" : item.has("cashPrice") ? "¥" + item.optString("cashPrice") : "";
        price = item.optString("priceLabel", price); TextView priceView = ui.plainText(price, 0xFFC74E3A, 15, true); priceView.setSingleLine(true); text.addView(priceView, gap(4)); card.addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Message payloads can carry productId while context objects carry id, so the buy chip
        // prefers productId when present.
        TextView buy = chip("去购买", () -> actions.product(item.optLong(item.has("productId") ? "productId" : "id"))); buy.setTextColor(0xFFFFFFFF);
        buy.setBackground(ui.gradient(10, new int[]{0xFFDB6952, 0xFFBD4936}, 0, 0)); card.addView(buy);
        return card;
    }
    /**
     * A blank or null store name keeps the current one. If messages were already rendered, the
     * saved signature is parsed back into an array and prefixed with a space so that update's
     * equality check fails and every row is redrawn with the new names and avatars. A parse
     * failure is ignored.
     */
    void identities(String store, String storeAvatarUrl, String current, String currentAvatar) {
        if (store != null && !store.trim().isEmpty()) { storeName = store; storeTitle.setText(store); }
        storeLogo = storeAvatarUrl == null ? "" : storeAvatarUrl; userName = current == null || current.isEmpty() ? "我" : current; userAvatar = currentAvatar == null ? "" : currentAvatar;
        storeAvatar.bind(storeLogo, storeName, baseUrl); storeAvatar.setContentDescription("店铺头像：" + storeName); if (!signature.isEmpty()) try { JSONArray old = new JSONArray(signature); signature = " " + signature; update(old); } catch (Exception ignored) {}
    }
    void reception(JSONObject state) {
        // The subtitle shows the reception label; the automatic-reception chip appears only when
        // autoEnabled is true.
        subtitle.setText(state.optString("label", "店铺客服")); automatic.setText("自动接待");
        automatic.setVisibility(state.optBoolean("autoEnabled") ? VISIBLE : GONE);
    }
    /**
     * Skips all work when the array's JSON text equals the last rendered one. nearBottom is true
     * when less than 100dp of content lies below the viewport: with content 3000px, scrollY 1900px
     * and height 1000px, 100px remains, which is under 300px at density 3, so the view follows to
     * the bottom.
     */
    void update(JSONArray messages) {
        notice.setText("平台内沟通，请勿私下转账"); String text = messages.toString(); if (text.equals(signature)) return; boolean fresh = signature.isEmpty();
        boolean nearBottom = thread.getChildCount() == 0 || thread.getChildAt(0).getHeight() - thread.getScrollY() - thread.getHeight() < ui.dp(100);
        int current = thread.getScrollY();
        // The whole log is rebuilt from scratch on each change, and the voice maps are cleared
        // with it so they never point at detached views.
        signature = text; log.removeAllViews(); voiceLabels.clear(); voiceWaves.clear();
        // For an empty conversation, a welcome card with three preset questions is shown; each
        // question fills the input.
        if (messages.length() == 0) {
            LinearLayout empty = ui.vertical(); empty.setTag("store_chat_welcome"); empty.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(12)); empty.setBackground(ui.solid(0xFFFFFFFF, 16, 0xFFEDEBE7, 1));
            empty.addView(ui.plainText("欢迎来到 " + storeName, 0xFF373A3F, 16, true));
            empty.addView(ui.plainText("商品规格、发货和售后都可以在这里咨询。发送商品卡片，方便客服了解您的问题。", 0xFF85858D, 13, false), gap(9));
            empty.addView(question("商品规格与库存", "您好，想咨询这件商品的规格和库存。"));
            empty.addView(question("发货与配送", "您好，请问这件商品什么时候发货，可以配送到哪里？"));
            empty.addView(question("退换货与售后", "您好，想了解这件商品的退换货和售后规则。"));
            log.addView(empty);
        }
        // The array is walked from its last element to its first, so the last element sits at the
        // top of the log. created_at is cut to minute precision (yyyy-MM-ddTHH:mm:ss becomes
        // yyyy-MM-dd HH:mm), and a time label is added only when the minute differs from the
        // previous row's.
        String stamp = ""; for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject item = messages.optJSONObject(i); if (item == null) continue;
            String created = item.optString("created_at").replace('T', ' '); if (created.length() > 16) created = created.substring(0, 16);
            if (!created.equals(stamp)) { TextView label = ui.plainText(created, 0xFF9799A3, 10, false); label.setGravity(Gravity.CENTER); label.setPadding(0, ui.dp(12), 0, ui.dp(8)); log.addView(label); stamp = created; }
            // Only sender_type USER counts as the current user; every other sender is drawn on the
            // store side.
            boolean mine = "USER".equals(item.optString("sender_type")); 
            LinearLayout row = ui.horizontal(); row.setGravity(Gravity.TOP | (mine ? Gravity.END : Gravity.START));
            LinearLayout lane = ui.vertical(); lane.setGravity(mine ? Gravity.END : Gravity.START); lane.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A 28dp spacer on the side away from the sender keeps bubbles from reaching the far
            // edge.
            View spacer = new View(activity); LayoutParams spacerParams = new LayoutParams(ui.dp(28), 1);
            if (mine) row.addView(spacer, spacerParams);
            // A PRODUCT, IMAGE or VOICE type without a payload falls through to a plain text
            // bubble of content.
            String type = item.optString("messageType", "TEXT"); JSONObject payload = item.optJSONObject("payload"); View bubble;
            if ("PRODUCT".equals(type) && payload != null) { bubble = productCard(payload, false); }
            else if ("IMAGE".equals(type) && payload != null) {
                // Tapping the 160x170dp thumbnail opens a full-screen dialog that a tap on the
                // image closes. The window is sized to match parent both before and after show().
                ProductImageView imageView = new ProductImageView(activity, "图片"); bubble = imageView; imageView.load(resolve(payload.optString("url"))); imageView.setLayoutParams(new LayoutParams(ui.dp(160), ui.dp(170))); imageView.setContentDescription("查看会话图片");
                imageView.setOnClickListener(v -> { Dialog dialog = new Dialog(activity); ProductImageView full = new ProductImageView(activity, "图片"); full.setScaleType(ImageView.ScaleType.FIT_CENTER); full.load(resolve(payload.optString("url"))); dialog.setContentView(full, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1, -1); full.setOnClickListener(done -> dialog.dismiss()); dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1, -1); });
            }
            else if ("VOICE".equals(type) && payload != null) {
                // The voice bubble caps its measured width at 220dp by switching the width spec to
                // AT_MOST.
                String id = "store:" + item.optLong("id"); LinearLayout voiceBubble = new LinearLayout(activity) { @Override protected void onMeasure(int width, int height) { super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(width), ui.dp(220)), MeasureSpec.AT_MOST), height); } };
                voiceBubble.setOrientation(VERTICAL); voiceBubble.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); voiceBubble.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(5));
                voiceBubble.setBackground(ui.solid(mine ? 0xFFFFE9DF : 0xFFFFFFFF, 14, mine ? 0xFFF2D4C8 : 0xFFECEDEF, 1));
                LinearLayout voiceRow = ui.horizontal(); voiceRow.setGravity(Gravity.CENTER_VERTICAL); VoicePlayIconView wave = new VoicePlayIconView(activity); wave.setFromMe(mine); wave.setIconColor(0xFF8A523C); voiceRow.addView(wave, new LayoutParams(ui.dp(28), ui.dp(26))); voiceWaves.put(id, wave);
                // The tag stores the "N秒" suffix that voiceState appends. The state is read from
                // the player at once, so a clip that is still playing after a re-render shows as
                // playing.
                TextView label = ui.plainText("", 0xFF30343C, 15, true); label.setTag(payload.optInt("seconds") + "秒"); label.setMinHeight(ui.dp(44)); label.setGravity(Gravity.CENTER_VERTICAL); voiceLabels.put(id, label); voiceState(id, VoicePlayer.get().isPlaying(id)); label.setContentDescription("播放语音，" + payload.optInt("seconds") + "秒");
                // Each tap registers the shared listener and toggles playback. The label reads as
                // loading until the player's onStart or onStop rewrites it.
                View.OnClickListener playVoice = v -> { VoicePlayer.get().addListener(voiceListener); label.setText("加载语音…"); VoicePlayer.get().toggle(activity, id, resolve(payload.optString("url"))); };
                label.setOnClickListener(playVoice); voiceRow.setOnClickListener(playVoice); voiceRow.addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); voiceBubble.addView(voiceRow);
                // A transcript can be requested either by tapping the link or by long-pressing the
                // bubble; both pass the message id.
                TextView transcript = ui.plainText("转文字  ›", 0xFF835139, 12, true); transcript.setMinHeight(ui.dp(40)); transcript.setGravity(Gravity.CENTER_VERTICAL); transcript.setContentDescription("将这条客服语音转为文字"); transcript.setOnClickListener(v -> actions.transcript(item.optLong("id"))); voiceBubble.addView(transcript); voiceBubble.setOnLongClickListener(v -> { actions.transcript(item.optLong("id")); return true; }); bubble = voiceBubble;
            } else {
                TextView textView = ui.plainText(item.optString("content"), 0xFF30343C, 14, false); bubble = textView;
                textView.setPadding(ui.dp(13), ui.dp(12), ui.dp(13), ui.dp(12));
                textView.setBackground(ui.solid(mine ? 0xFFFFE9DF : 0xFFFFFFFF, 14, mine ? 0xFFF2D4C8 : 0xFFECEDEF, 1));
                textView.setTextIsSelectable(true);
            }
            // A missing replyKind counts as a human reply. AUTO, SYSTEM and AI each get their own
            // label, and any other value is also shown as a human agent.
            String replyKind = item.optString("replyKind", "HUMAN");
            String tag = mine ? "我"
                    : "AUTO".equals(replyKind) ? "自动回复"
                    : "SYSTEM".equals(replyKind) ? "接待提示"
                    : "AI".equals(replyKind) ? "历史客服回复"
                    : "人工客服";
            // senderName and senderAvatar win when present; otherwise the names and avatars set
            // through identities are used.
            String name = item.optString("senderName", mine ? userName : storeName);
            String avatar = item.optString("senderAvatar", mine ? userAvatar : storeLogo);
            TextView role = ui.plainText(name + " · " + tag, 0xFF62544A, 12, true);
            role.setMaxLines(2); role.setEllipsize(TextUtils.TruncateAt.END); role.setGravity(mine ? Gravity.END : Gravity.START); role.setContentDescription("消息发送方：" + name + "，" + tag);
            lane.addView(role, gap(4)); lane.addView(bubble);
            if (mine) {
                // Read status appears only under the user's own messages, with read_flag equal to
                // 1 meaning read.
                TextView read = ui.plainText(item.optInt("read_flag") == 1 ? "已读" : "已发送", 0xFF737681, 10, false);
                read.setGravity(Gravity.END); lane.addView(read, gap(4));
            }
            // Tapping a store-side avatar opens the store; the user's own avatar has no action.
            AvatarView roleAvatar = new AvatarView(activity, name); roleAvatar.bind(avatar, name, baseUrl); roleAvatar.setContentDescription("消息头像：" + name); if (!mine) roleAvatar.setOnClickListener(v -> actions.store());
            LayoutParams avatarParams = new LayoutParams(ui.dp(34), ui.dp(34)); avatarParams.leftMargin = mine ? ui.dp(8) : 0; avatarParams.rightMargin = mine ? 0 : ui.dp(8);
            if (!mine) row.addView(roleAvatar, avatarParams);
            // Store rows are ordered avatar, lane, spacer; the user's rows are spacer, lane,
            // avatar, mirroring the layout.
            row.addView(lane); if (mine) row.addView(roleAvatar, avatarParams); else row.addView(spacer, spacerParams);
            LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.topMargin = ui.dp(9); log.addView(row, rowParams);
        }
        // On the first render, or when the user was already near the bottom, the view follows the
        // newest row. Otherwise the old offset is restored after layout and the new-messages
        // banner appears.
        if (fresh || nearBottom) bottom(); else { int target = current; thread.post(() -> thread.scrollTo(0, target)); newMessages.setVisibility(VISIBLE); }
    }

    /**
     * The 100ms delay gives the rebuilt rows time to be laid out before scrolling to the end.
     */
    void bottom() { newMessages.setVisibility(GONE); thread.postDelayed(() -> thread.fullScroll(View.FOCUS_DOWN), 100); }
    void error() { notice.setText("会话加载失败 · 点此重试"); }
    void message(String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Every body gets a fresh random requestKey; sendText may replace it with a saved one.
     */
    static JSONObject body(String type, String content) {
        JSONObject body = new JSONObject(); try { body.put("type", type); body.put("text", content); body.put("requestKey", UUID.randomUUID().toString()); } catch (Exception ignored) {} return body;
    }
    static JSONObject productBody(long productId) { JSONObject body = body("PRODUCT", ""); try { body.put("productId", productId); } catch (Exception ignored) {} return body; }
    void ask(String content) { input.setText(content); input.setSelection(input.length()); input.requestFocus(); }
    /**
     * If the text matches the last unconfirmed one, the saved requestKey is reused; otherwise this
     * text and key become the retry state. On success the input is cleared only if it still holds
     * the sent text, so anything typed in the meantime is kept, and the retry state is reset. A
     * failure keeps both.
     */
    void sendText() {
        String content = input.getText().toString().trim(); if (content.isEmpty()) { message("请输入咨询内容"); return; }
        JSONObject body = body("TEXT", content); if (content.equals(retryText)) try { body.put("requestKey", retryKey); } catch (Exception ignored) {} else { retryText = content; retryKey = body.optString("requestKey"); }
        sendBody(body, () -> { if (input.getText().toString().trim().equals(content)) input.setText(""); retryText = ""; retryKey = ""; });
    }
    void sendBody(JSONObject body, Runnable done) {
        // While a send is pending, further sends are dropped silently, and the send button stays
        // disabled until a callback runs.
        if (sending) return; sending = true; send.setEnabled(false); notice.setText("正在发送…");
        actions.send(body, () -> { sending = false; send.setEnabled(true); if (done != null) done.run(); notice.setText("已发送，等待店铺回复"); bottom(); }, () -> { sending = false; send.setEnabled(true); notice.setText("发送失败，内容已保留，请重试"); });
    }
    private View question(String text, String content) { TextView view = ui.navigationText(text + "  ›", 0xFF9E5B3E, 13, true); view.setMinHeight(ui.dp(44)); view.setGravity(Gravity.CENTER_VERTICAL); view.setOnClickListener(v -> ask(content)); return view; }
    /**
     * The bottom padding is the larger of the keyboard height and the system bottom inset: an
     * 800px keyboard over a 48px bar gives 800, and no keyboard gives 48. While the keyboard is
     * open, the subtitle, notice and large product card are hidden to save height. The thread
     * scrolls down only when the keyboard height actually changes.
     */
    void insets(int keyboard, int bottom) {
        safeBottom = bottom;
        boolean keyboardVisible = keyboard > 0;
        subtitle.setVisibility(keyboardVisible ? GONE : VISIBLE);
        notice.setVisibility(keyboardVisible ? GONE : VISIBLE);
        if (contextCard != null) {
            contextCard.setVisibility(keyboardVisible ? GONE : VISIBLE);
            compactContext.setVisibility(keyboardVisible ? VISIBLE : GONE);
        }
        if (keyboardVisible && input.hasFocus()) extras.setVisibility(GONE);
        setPadding(0, 0, 0, Math.max(keyboard, bottom));
        if (keyboard != lastIme) { lastIme = keyboard; bottom(); }
    }
    /**
     * Focus is moved to the panel, which is focusable in touch mode, before hiding the keyboard,
     * so the input loses focus.
     */
    private void hideIme() { requestFocus(); ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); }
    private void toggleVoice() {
        // Without microphone permission, this only makes the request with code 1194; the host has
        // to pass the result to recordPermission.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1194); return; }
        voiceMode = !voiceMode; input.setVisibility(voiceMode ? GONE : VISIBLE); hold.setVisibility(voiceMode ? VISIBLE : GONE); extras.setVisibility(GONE); hideIme();
    }
    /**
     * On grant, voice mode is entered unless it is already on; a denial shows how to enable the
     * microphone instead.
     */
    void recordPermission(boolean ok) { if (ok && !voiceMode) toggleVoice(); else if (!ok) message("需要麦克风权限才能发送语音，可在系统设置中开启"); }
    /**
     * Opening emojis always returns to text input. Tapping again while the emoji tray is showing
     * closes it; otherwise the tray content is rebuilt.
     */
    private void emoji() { hideIme(); voiceMode = false; input.setVisibility(VISIBLE); hold.setVisibility(GONE); if (extras.getVisibility() == VISIBLE && "emoji".equals(extraMode)) { extras.setVisibility(GONE); return; } extraMode = "emoji"; extras.removeAllViews(); extras.addView(ChatEmojiPanel.create(activity, ui, input)); extras.setVisibility(VISIBLE); }
    /**
     * Works the same way as the emoji tray, keyed by extraMode, so switching between the two trays
     * swaps their content instead of closing the tray.
     */
    private void attachments() { hideIme(); if (extras.getVisibility() == VISIBLE && "tools".equals(extraMode)) { extras.setVisibility(GONE); return; } extraMode = "tools"; extras.removeAllViews(); LinearLayout row = ui.horizontal(); row.setPadding(ui.dp(8), ui.dp(12), ui.dp(8), ui.dp(14)); row.addView(tool("相册", R.drawable.ic_chat_album, actions::album), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(tool("拍照", R.drawable.ic_chat_camera, actions::camera), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(tool("我的订单", R.drawable.ic_chat_orders, actions::orders), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); extras.addView(row); extras.setVisibility(VISIBLE); }
    /**
     * The tray closes before the action runs.
     */
    private View tool(String label, int icon, Runnable action) { LinearLayout column = ui.vertical(); column.setGravity(Gravity.CENTER); ImageView view = new ImageView(activity); view.setImageResource(icon); view.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14)); view.setBackground(ui.solid(0xFFF5F3F0, 16, 0xFFEAE5DF, 1)); column.addView(view, new LayoutParams(ui.dp(60), ui.dp(60))); TextView text = ui.plainText(label, 0xFF4C4F57, 12, true); text.setGravity(Gravity.CENTER); column.addView(text, gap(8)); column.setContentDescription(label); column.setOnClickListener(v -> { extras.setVisibility(GONE); action.run(); }); return column; }
    /**
     * Paths starting with "/" are treated as relative to baseUrl; full URLs pass through
     * unchanged.
     */
    private String resolve(String url) { return url.startsWith("/") ? baseUrl + url : url; }
    /**
     * Ids with no row on screen are ignored, which lets player events for other panels pass
     * harmlessly.
     */
    private void voiceState(String id, boolean playing) { TextView label = voiceLabels.get(id); if (label != null) label.setText((playing ? "播放中 · " : "语音 · ") + label.getTag()); VoicePlayIconView wave = voiceWaves.get(id); if (wave != null) wave.setAnimating(playing); }
    /**
     * The timeout is cancelled first. Returning early when not recording lets the timer, the lift
     * and the cancel all call this without stopping twice. A null result that was not cancelled is
     * reported as a recording that was too short.
     */
    private void finishVoice(boolean cancel) { handler.removeCallbacks(maxVoice); if (!recorder.isRecording()) return; Object[] result = recorder.stop(cancel); hold.setText("按住说话"); if (result != null) actions.voice((File) result[0], (Integer) result[1]); else if (!cancel) message("录音过短，请重试"); }
    /**
     * Stops playback only when the active clip belongs to this panel, because the player is
     * shared, and then removes the listener.
     */
    void release() { finishVoice(true); recorder.release(); handler.removeCallbacksAndMessages(null); String active = VoicePlayer.get().playingMessageId(); if (active.startsWith("store:")) { voiceState(active, false); VoicePlayer.get().stop(); } VoicePlayer.get().removeListener(voiceListener); }
    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }
}
