/*
 * Builds the view trees for a friends and chat area: a top bar with a four-tab strip, chat list
 * rows, message bubbles, a chat input bar that switches between typing and hold-to-talk, a
 * recording overlay, wish cards and settings rows. Each builder makes new styled views and wires
 * them to listeners the caller passes in; the caller adds the result to its own layout. The input
 * bar keeps its changing state (voice mode, which panel is open) in a ChatInputBar holder, and
 * applyVoiceMode and updateSendState re-derive visibility and the send button's state from that
 * holder after each change. Message rows read fields such as fromMe, revoked, type, text and time
 * from a JSONObject and choose a bubble builder by type. Sizes go through dp, and colours come
 * from the static constants, AppTheme, or a FriendsPalette made once per instance.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only the Context, the NativeDesign instance and the palette; none of them is reassigned,
 * so every builder on one instance shares the same palette colours.
 */
final class FriendsLightUi {
    /**
     * Tab ids are passed to OnTabListener.onTab and matched in addSubTab. The same strings are
     * also keys in iconColor, so renaming one changes both its tab identity and its icon colour
     * lookup.
     */
    static final String TAB_CHAT = "chat";
    static final String TAB_CONTACTS = "contacts";
    static final String TAB_DISCOVER = "discover";
    static final String TAB_ME = "me";

    /**
     * Page background, used as the attachment panel fill and as the idle fill of the hold-to-talk
     * button.
     */
    static final int PAGE_BG = Color.rgb(246, 247, 249);
    /**
     * Copied from AppTheme when this class initializes. Like CHAT_BG and ACCENT, it keeps the
     * value AppTheme held at that moment.
     */
    static final int INK = AppTheme.TEXT;
    static final int SECONDARY = Color.rgb(116, 121, 132);
    static final int LINE = Color.rgb(234, 237, 241);
    static final int ACCENT = AppTheme.BRAND;
    /** 强调色浅底 */
    static final int ACCENT_SOFT = Color.rgb(255, 239, 237);
    static final int CHAT_BG = AppTheme.BG;
    /**
     * Thirty emoji strings in one static array that all instances share. The final modifier fixes
     * the array reference but not its elements.
     */
    static final String[] EMOJI_LIST = { "😀", "😁", "😂", "🤣", "😊",
            "😍", "😘", "😎", "🙂", "😉", "😢",
            "😭", "😡", "👍", "👎", "👏", "🙏",
            "💪", "❤", "💔", "🎉", "🔥", "✨", "🌹",
            "🎁", "☕", "🍺", "🍻", "🍰", "🍕" };

    /**
     * Receives one of the TAB_ constants. addSubTab calls it only for a tab other than the one
     * that was selected when the bar was built.
     */
    interface OnTabListener {
        void onTab(String tab);
    }

    /**
     * Receives the input text with surrounding whitespace trimmed, and only when that text is
     * non-empty. The send handler here does not clear the input field afterwards.
     */
    interface TextSender {
        void accept(String text);
    }

    /**
     * Called from a voice bubble tap with the message id and mediaUrl. Each value falls back to an
     * empty string when the message lacks that field.
     */
    interface VoicePlayListener {
        void onVoicePlay(String messageId, String mediaUrl);
    }

    /** 微信式录音按钮：按下/移动/松手 */
    interface VoiceHoldListener {
        /**
         * Fired on ACTION_DOWN on the hold button, and only while the bar is in voice mode.
         */
        void onHoldStart();

        /**
         * rawY is the finger's screen Y. cancelMode is true while the finger sits more than dp(80)
         * above where the press began.
         */
        void onHoldMove(float rawY, boolean cancelMode);

        /**
         * cancelled is true when the gesture was cancelled by the system, or when the finger was
         * released above the cancel threshold.
         */
        void onHoldEnd(boolean cancelled);
    }

    /** 微信式加号面板：相册/文件 */
    interface ChatInputExtras {
        /**
         * Triggered by the first cell of the attachment panel, and onPickFile by the second.
         */
        void onPickImage();

        void onPickFile();
    }

    private final Context context;
    private final NativeDesign ui;
    private final FriendsPalette palette;

    FriendsLightUi(Context context, NativeDesign ui) {
        this.context = context;
        this.ui = ui;
        // The palette is built once here, so all views from this instance share its tint, accent,
        // paper and line colours.
        this.palette = new FriendsPalette(context);
    }

    /**
     * Every size in this class goes through this delegate to ui.dp, including the fractional
     * dp(0.5f) hairlines.
     */
    int dp(float value) {
        return ui.dp(value);
    }

    /**
     * The inset is 4.2 percent of the screen width, with dp(12) as the floor. On a 1080-pixel-wide
     * screen the percentage term is round(45.36) = 45, which wins whenever dp(12) returns less
     * than 45.
     */
    int pageInsetPx() {
        int srcWidth = context.getResources().getDisplayMetrics().widthPixels;
        return Math.max(dp(12), Math.round(srcWidth * 0.042f));
    }

    /**
     * Gives a full-width block the page inset on both sides and a top margin, so stacked blocks
     * line up with the card list padding in cardListContainer.
     */
    android.widget.LinearLayout.LayoutParams pageBlockLp(int topDp) {
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = pageInsetPx();
        lp.topMargin = dp(topDp);
        return lp;
    }

    /**
     * SRC_IN replaces the drawable's own colours with the chevron tint from iconColor. The arrow
     * is hidden from accessibility because the row it sits in carries the meaning. The 22dp size
     * and 6dp left margin set here are replaced in settingRow.
     */
    android.widget.ImageView chevronView() {
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.ic_friends_chevron);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(iconColor("chevron"), PorterDuff.Mode.SRC_IN);
        int s = dp(22);
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.leftMargin = dp(6);
        iv.setLayoutParams(lp);
        return iv;
    }

    /**
     * Plain string comparisons against fixed names. A null or unknown name matches nothing and
     * falls through to the final default colour, so a misspelled icon key still gets a colour
     * rather than an error.
     */
    static int iconColor(String name) {
        if (TAB_CHAT.equals(name)) {
            return Color.rgb(38, 181, 157);
        }
        if (TAB_CONTACTS.equals(name)) {
            return Color.rgb(70, 139, 238);
        }
        if (TAB_DISCOVER.equals(name)) {
            return Color.rgb(239, 157, 58);
        }
        if (TAB_ME.equals(name)) {
            return Color.rgb(225, 99, 132);
        }
        if ("search".equals(name)) {
            return Color.rgb(76, 174, 232);
        }
        // Both names share one colour, and so do the pairs tested below for back/more,
        // trash/delete and share/undo.
        if ("add".equals(name) || "chat_plus".equals(name)) {
            return Color.rgb(234, 111, 75);
        }
        if ("mic".equals(name)) {
            return Color.rgb(42, 170, 154);
        }
        if ("keyboard".equals(name)) {
            return Color.rgb(87, 130, 225);
        }
        if ("emoji".equals(name)) {
            return Color.rgb(232, 157, 53);
        }
        if ("back".equals(name) || "more".equals(name)) {
            return Color.rgb(244, 107, 80);
        }
        if ("chevron".equals(name)) {
            return Color.rgb(133, 138, 150);
        }
        if ("pin".equals(name)) {
            return Color.rgb(77, 145, 222);
        }
        if ("trash".equals(name) || "delete".equals(name)) {
            return Color.rgb(232, 101, 91);
        }
        if ("share".equals(name) || "undo".equals(name)) {
            return Color.rgb(122, 108, 222);
        }
        if ("policy".equals(name)) {
            return Color.rgb(111, 125, 220);
        }
        // Default for every name not listed above, including null.
        return Color.rgb(91, 157, 205);
    }

    /** 消息列表容器对齐：true 时顶部对齐，否则居中。 */
    void prepareMessageThread(LinearLayout thread, boolean alignTop) {
        // With CENTER, a thread shorter than its container floats in the vertical middle. TOP pins
        // the first message to the top edge.
        thread.setGravity(alignTop ? Gravity.TOP : Gravity.CENTER);
    }

    LinearLayout buildTopBar(String title, View.OnClickListener backClick, View.OnClickListener search,
            View.OnClickListener add) {
        // Delegates with navBackOnly set to false.
        return buildTopBar(title, backClick, search, add, false);
    }

    LinearLayout buildTopBar(String title, View.OnClickListener backClick, View.OnClickListener search,
            View.OnClickListener add, boolean navBackOnly) {
        // Children are added left to right: back button, a weighted title column, then the search
        // slot and the add slot, each 44dp square.
        LinearLayout top = ui.horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(0, dp(8), 0, dp(8));
        top.setMinimumHeight(dp(86));
        View backBtn = navBackButton(backClick);
        // At a tab's root there is nothing to go back to.
        if (backClick == null) backBtn.setVisibility(View.GONE);
        // The button is set to GONE just above when backClick is null. GONE frees this slot's
        // width, so the title column moves flush left; INVISIBLE would leave a 44dp gap.
        top.addView(backBtn, navBtnLp());

        TextView titleView = ui.textSingleLine(title, INK, 20, true);
        LinearLayout titleCol = ui.vertical();
        titleCol.addView(titleView);
        // The subtitle comes from the title text itself, so a title outside the three known tab
        // names gets the generic line.
        TextView sub = ui.plainText(subtitleFor(title), SECONDARY, 11, false);
        sub.setPadding(dp(4), dp(5), 0, 0);
        titleCol.addView(sub);
        // Zero width with weight 1 lets the title column take all width left after the fixed 44dp
        // slots, so a long title gives way instead of pushing the icons off-screen.
        top.addView(titleCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // A null listener for search or add leaves that slot visible but not clickable, because
        // iconButton skips prepareClickableSlot when click is null.
        FrameLayout searchBtn = iconButton("search", false, 20, search);
        top.addView(searchBtn, navBtnLp());
        FrameLayout addBtn = iconButton("add", true, 20, add);
        top.addView(addBtn, navBtnLp());
        return top;
    }

    /**
     * Exact matches only. A null title or any other text, such as the me tab's label, returns the
     * last, generic subtitle.
     */
    private static String subtitleFor(String title) {
        if ("聊天".equals(title)) {
            return "与在意的人，慢慢聊";
        }
        if ("通讯录".equals(title)) {
            return "熟悉的名字，随时相见";
        }
        if ("发现".equals(title)) {
            return "相遇 · 分享 · 美好心愿";
        }
        return "朋友空间，自在相处";
    }

    LinearLayout buildPageHeader(String title, View.OnClickListener back, String rightText,
            View.OnClickListener rightClick) {
        // Same back, weighted title, optional action layout as buildTopBar, but shorter and with
        // no subtitle.
        LinearLayout header = ui.horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(60));
        header.setPadding(dp(4), dp(4), dp(8), dp(4));

        // Unlike buildTopBar, the back button is never hidden here, even when back is null.
        header.addView(navBackButton(back), navBtnLp());

        TextView titleView = ui.textSingleLine(title, INK, 18, true);
        titleView.setPadding(dp(6), 0, 0, 0);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The action pill appears only for non-empty rightText. It is added even when rightClick
        // is null, and in that case it shows but does nothing on tap.
        if (rightText != null && !rightText.isEmpty()) {
            TextView action = ui.textSingleLine(rightText, ACCENT, 13, true);
            action.setGravity(Gravity.CENTER);
            action.setPadding(dp(16), 0, dp(16), 0);
            action.setMinHeight(dp(44));
            action.setBackground(ui.solid(ACCENT_SOFT, 12, Color.TRANSPARENT, 0));
            if (rightClick != null) {
                ui.bindClick(action, rightClick);
            }
            header.addView(action);
        }
        return header;
    }

    /**
     * A fresh 44dp square for each nav slot. Callers must not share one LayoutParams between two
     * views.
     */
    private LinearLayout.LayoutParams navBtnLp() {
        return new LinearLayout.LayoutParams(dp(44), dp(44));
    }

    /** 统一返回按钮。 */
    FrameLayout navBackButton(View.OnClickListener click) {
        // Every back button built by this class comes from AppNavigation.back, so one change there
        // restyles all headers.
        return AppNavigation.back(context, ui, click);
    }

    /** 顶栏文字图标按钮（如 “＋”）。 */
    FrameLayout navIconButton(String text, float sp, boolean bold, View.OnClickListener click) {
        // The glyph fills the whole slot and is centred. Turning off font padding makes the
        // glyph's visible centre match the slot's centre.
        FrameLayout btn = new FrameLayout(context);
        btn.setMinimumWidth(dp(44));
        btn.setMinimumHeight(dp(44));
        TextView glyph = ui.text(text, AppTheme.TEXT, sp, bold);
        glyph.setGravity(Gravity.CENTER);
        glyph.setIncludeFontPadding(false);
        glyph.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        gp.gravity = Gravity.CENTER;
        btn.addView(glyph, gp);
        // The click is passed on even when null, unlike iconButton, which skips this call for a
        // null listener.
        FriendsIcons.prepareClickableSlot(btn, click);
        return btn;
    }

    /** 统一「更多」按钮。 */
    FrameLayout navMoreButton(View.OnClickListener click) {
        // Uses the "more" icon at 20, unboxed, and keeps the same 44dp minimum touch size as the
        // other nav buttons.
        FrameLayout btn = FriendsIcons.createIconSlot(context, "more", false, 0, 20);
        btn.setMinimumWidth(dp(44));
        btn.setMinimumHeight(dp(44));
        FriendsIcons.prepareClickableSlot(btn, click);
        return btn;
    }

    FrameLayout iconButton(String name, boolean boxed, View.OnClickListener click) {
        // Defaults the icon size to 26.
        return iconButton(name, boxed, 26, click);
    }

    /**
     * The 44dp minimum keeps small icons tappable. With a null click the slot is never made
     * clickable, which listRow and menuRow rely on when they use it as a plain decorative badge.
     */
    FrameLayout iconButton(String name, boolean boxed, float sp, View.OnClickListener click) {
        FrameLayout btn = FriendsIcons.createIconSlot(context, name, boxed, 0, sp);
        btn.setMinimumWidth(dp(44));
        btn.setMinimumHeight(dp(44));
        if (click != null) {
            FriendsIcons.prepareClickableSlot(btn, click);
        }
        return btn;
    }

    LinearLayout buildSubNav(String selectedTab, OnTabListener listener) {
        // Tabs are added in a fixed order (chat, contacts, discover, me), each with weight 1, so
        // the four share the bar's width equally.
        LinearLayout bar = ui.horizontal();
        bar.setGravity(Gravity.CENTER);
        bar.setBackground(palette.surface(dp(24)));
        bar.setPadding(dp(6), dp(7), dp(6), dp(7));
        bar.setElevation(0);

        addSubTab(bar, TAB_CHAT, "聊天", selectedTab, listener);
        addSubTab(bar, TAB_CONTACTS, "通讯录", selectedTab, listener);
        addSubTab(bar, TAB_DISCOVER, "发现", selectedTab, listener);
        addSubTab(bar, TAB_ME, "我", selectedTab, listener);
        return bar;
    }

    /**
     * A tab counts as selected only when its id equals selectedTab exactly. A null or unknown
     * selectedTab leaves all four unselected. For example, with selectedTab "contacts", only the
     * contacts button gets the tint fill, accent label and the selected suffix in its content
     * description.
     */
    private void addSubTab(LinearLayout bar, String tabId, String label, String selectedTab, OnTabListener listener) {
        boolean selected = tabId.equals(selectedTab);
        LinearLayout btn = ui.vertical();
        btn.setGravity(Gravity.CENTER);
        btn.setMinimumHeight(dp(54));
        btn.setPadding(dp(4), dp(5), dp(4), dp(5));
        btn.setBackground(ui.solid(selected ? palette.tint : Color.TRANSPARENT, 16, Color.TRANSPARENT, 0));
        btn.setSelected(selected);
        btn.setContentDescription(label + (selected ? "，已选中" : ""));
        View icon = FriendsIcons.createTabIcon(context, tabId, selected, dp(29));
        btn.addView(icon, new LinearLayout.LayoutParams(dp(29), dp(29)));
        TextView tabText = ui.text(label, selected ? palette.accent : SECONDARY, 11, selected);
        LinearLayout.LayoutParams textLp = wrap();
        textLp.topMargin = dp(3);
        btn.addView(tabText, textLp);
        // selected is frozen into this closure when the button is built. Tapping the current tab
        // does nothing, and moving the highlight needs a new bar from buildSubNav. For example,
        // tapping discover while on contacts calls onTab("discover") and changes nothing on screen
        // by itself.
        ui.bindClick(btn, ignored -> {
            if (listener != null && !selected) {
                listener.onTab(tabId);
            }
        });
        bar.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Returns early for a null listener, so rows built without a click handler are not made
     * clickable at all.
     */
    private void wireRowClick(View row, View.OnClickListener click) {
        if (click == null) {
            return;
        }
        ui.bindClick(row, click);
    }

    /**
     * settingsPanel returns this same panel, so a styling change here affects both the chat list
     * and the settings list.
     */
    LinearLayout chatListPanel() {
        LinearLayout panel = ui.vertical();
        panel.setBackground(whiteCard(20));
        // clip rows to the panel's rounded outline
        panel.setClipToOutline(true);
        return panel;
    }

    LinearLayout settingsPanel() {
        return chatListPanel();
    }

    /** 列表容器：每行独立圆角卡片，左右留出页面边距。 */
    LinearLayout cardListContainer() {
        // Turning off padding and child clipping lets cards draw into the side padding and past
        // their own bounds without being cut.
        LinearLayout col = ui.vertical();
        int pad = pageInsetPx();
        col.setPadding(pad, dp(4), pad, dp(4));
        col.setClipToPadding(false);
        col.setClipChildren(false);
        return col;
    }

    /**
     * A fixed 12dp gap inserted between the separate cards in a card list.
     */
    void addCardSpacer(LinearLayout parent) {
        View spacer = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12));
        parent.addView(spacer, lp);
    }

    /**
     * The outer wrap carries the card background, the click and the long-click; the inner row only
     * lays out content. Pinned chats get the palette tint background and a pin icon after the
     * preview. A positive unread count colours and bolds the time and darkens the preview.
     */
    LinearLayout chatRow(View avatar, String name, String preview, String time, int unread, boolean pinned, boolean muted,
            View.OnClickListener click, View.OnLongClickListener longClick) {
        LinearLayout wrap = ui.vertical();
        wrap.setBackground(ui.solid(pinned ? palette.tint : Color.WHITE, 20, palette.line, 1));

        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(15), dp(17), dp(15), dp(17));
        row.setMinimumHeight(dp(82));
        // Lets children draw past the row's bounds instead of being clipped.
        row.setClipChildren(false);
        FrameLayout avatarHolder = avatarWithBadge(avatar, unread);
        // The holder is 56 by 54 while the avatar inside it is 46 square at the bottom-start
        // corner. The spare strip on the top and right is where the unread badge sits.
        row.addView(avatarHolder, new LinearLayout.LayoutParams(dp(56), dp(54)));

        LinearLayout center = ui.vertical();
        LinearLayout top = ui.horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nameView = ui.textSingleLine(name, INK, 15, true);
        top.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The time turns accent-coloured and bold only when unread > 0, so zero or negative counts
        // look read.
        TextView timeView = ui.textSingleLine(time, unread > 0 ? ACCENT : SECONDARY, 11, unread > 0);
        LinearLayout.LayoutParams timeLp = wrap();
        timeLp.leftMargin = dp(8);
        top.addView(timeView, timeLp);
        center.addView(top);

        LinearLayout preRow = ui.horizontal();
        preRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView preView = ui.textSingleLine(preview, unread > 0 ? INK : SECONDARY, 13, false);
        preRow.addView(preView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (pinned) {
            View pinIc = FriendsIcons.createIcon(context, "pin", false, dp(14));
            preRow.addView(pinIc, new LinearLayout.LayoutParams(dp(14), dp(14)));
        }
        // The preview line sits 6dp under the name and time line.
        LinearLayout.LayoutParams preLp = topMargin(6);
        center.addView(preRow, preLp);
        LinearLayout.LayoutParams centerLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        centerLp.leftMargin = dp(12);
        row.addView(center, centerLp);
        wrap.addView(row);
        // The click is bound on the wrap, not the inner row, so the whole rounded card including
        // its padding is the tap target.
        wireRowClick(wrap, click);
        if (longClick != null) {
            wrap.setOnLongClickListener(longClick);
        }
        return wrap;
    }

    LinearLayout chatRow(View avatar, String name, String preview, String time, int unread, boolean pinned, boolean muted,
            View.OnClickListener click) {
        // Same row without a long-click listener.
        return chatRow(avatar, name, preview, time, unread, pinned, muted, click, null);
    }

    FrameLayout avatarWithBadge(View avatar, int unread) {
        FrameLayout holder = new FrameLayout(context);
        // The count is spoken in the content description. For example, unread 3 yields the
        // three-unread variant, while 0 or any negative value yields the no-unread text.
        holder.setContentDescription(unread > 0 ? "会话头像，" + unread + "条未读消息" : "会话头像，无未读消息");
        holder.addView(avatar, new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.START | Gravity.BOTTOM));
        // No badge is created for zero or negative counts.
        if (unread > 0) {
            CountBadgeView badge = new CountBadgeView(context, unread);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
            // Zero margins with END|TOP gravity pin the badge to the holder's top-right corner,
            // above the avatar's free strip.
            badgeLp.topMargin = 0;
            badgeLp.rightMargin = 0;
            holder.addView(badge, badgeLp);
        }
        return holder;
    }

    View listDivider() {
        View line = new View(context);
        line.setBackgroundColor(LINE);
        // Math.max(1, dp(0.5f)) keeps the line at least one pixel tall even if half a dp rounds
        // down to 0.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f)));
        // The line starts 78dp in and stops 18dp short of the right edge.
        lp.leftMargin = dp(78);
        lp.rightMargin = dp(18);
        line.setLayoutParams(lp);
        return line;
    }

    /** 我的 Tab 设置列表内的分隔线（左右各缩进 18dp） */
    View settingsDivider() {
        View line = new View(context);
        line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f)));
        // Same hairline as listDivider, but inset 18dp on both sides.
        lp.leftMargin = dp(18);
        lp.rightMargin = dp(18);
        line.setLayoutParams(lp);
        return line;
    }

    /**
     * Back slot, weighted single-line title, then the more slot. The bar uses palette.surface with
     * no corner radius.
     */
    LinearLayout buildChatDetailTopBar(String title, View.OnClickListener back, View.OnClickListener menu) {
        LinearLayout top = ui.horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackground(palette.surface(0));
        top.setMinimumHeight(dp(62));
        top.setPadding(dp(6), dp(6), dp(8), dp(6));
        top.addView(navBackButton(back), navBtnLp());
        TextView titleView = ui.textSingleLine(title, INK, 17, true);
        titleView.setPadding(dp(8), 0, dp(8), 0);
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(navMoreButton(menu), navBtnLp());
        return top;
    }

    /** 微信式底栏：语音模式 + 加号扩展 + 表情面板 + 录音按钮 */
    ChatInputBar buildChatInputBar(TextSender sendTextCallback, VoiceHoldListener voiceHold) {
        // Starts in text mode with no draft and no attachment callbacks.
        return buildChatInputBar(sendTextCallback, voiceHold, false, "");
    }

    /** 带输入草稿：打开聊天时传入上次未发送的内容，放入可编辑的 EditText */
    ChatInputBar buildChatInputBar(TextSender sendTextCallback, VoiceHoldListener voiceHold, boolean voiceMode,
            String draft) {
        // Passes null extras, so the attachment cells still show but do nothing when tapped.
        return buildChatInputBar(sendTextCallback, voiceHold, null, voiceMode, draft);
    }

    /** 带加号面板回调：相册/文件。 */
    ChatInputBar buildChatInputBar(TextSender sendTextCallback, VoiceHoldListener voiceHold,
            ChatInputExtras extras, boolean voiceMode, String draft) {
        // Stacks, top to bottom: a hairline, the control row, the emoji panel and the attachment
        // panel. Because the panels sit below the row, opening one pushes the row upward.
        LinearLayout outer = ui.vertical();
        outer.setBackgroundColor(AppTheme.CARD);

        View topLine = new View(context);
        topLine.setBackgroundColor(LINE);
        outer.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));

        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), dp(10), dp(10), dp(10));
        row.setBackgroundColor(AppTheme.CARD);

        // The toggle stacks an ImageView and a fallback TextView. applyModeToggleIcon shows
        // exactly one of them, depending on whether an icon resource exists.
        FrameLayout voiceToggle = new FrameLayout(context);
        voiceToggle.setMinimumWidth(dp(40));
        voiceToggle.setMinimumHeight(dp(44));
        ImageView voiceToggleArt = new ImageView(context);
        voiceToggleArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
        voiceToggleArt.setAdjustViewBounds(true);
        FrameLayout.LayoutParams voiceToggleArtLp = new FrameLayout.LayoutParams(dp(22), dp(22));
        voiceToggleArtLp.gravity = Gravity.CENTER;
        voiceToggle.addView(voiceToggleArt, voiceToggleArtLp);
        TextView voiceToggleFbGlyph = ui.text("🎤", AppTheme.TEXT, 18, false);
        voiceToggleFbGlyph.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams voiceToggleFbLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        voiceToggleFbLp.gravity = Gravity.CENTER;
        voiceToggle.addView(voiceToggleFbGlyph, voiceToggleFbLp);
        row.addView(voiceToggle, navBtnLp());

        // The input and the hold-to-talk button share one FrameLayout cell. applyVoiceMode keeps
        // exactly one of them visible, so switching modes does not shift the other controls.
        FrameLayout inputStack = new FrameLayout(context);
        LinearLayout.LayoutParams inputStackLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        inputStackLp.leftMargin = dp(4);
        inputStackLp.rightMargin = dp(4);

        EditText input = new EditText(context);
        input.setHint("输入消息");
        input.setContentDescription("消息输入框");
        input.setTextColor(AppTheme.TEXT);
        input.setHintTextColor(AppTheme.FAINT);
        input.setTextSize(15);
        // Multi-line up to four lines, with the height held between dp(46) and dp(112), so long
        // drafts scroll inside the field instead of growing the bar.
        input.setSingleLine(false);
        input.setMaxLines(4);
        input.setBackground(ui.solid(palette.paper, 18, palette.line, 1));
        input.setMinHeight(dp(46));
        input.setMaxHeight(dp(112));
        // Stops the keyboard from opening its full-screen extract editor, for example in
        // landscape, so the chat stays visible while typing.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setPadding(dp(13), dp(11), dp(13), dp(11));
        input.setGravity(Gravity.CENTER_VERTICAL);
        // A null or empty draft leaves the field empty with its hint showing.
        if (draft != null && !draft.isEmpty()) {
            input.setText(draft);
        }
        FrameLayout.LayoutParams inputLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputStack.addView(input, inputLp);

        TextView voiceHoldBtn = ui.text("按住 说话", AppTheme.TEXT, 15, false);
        voiceHoldBtn.setContentDescription("按住说话，上滑取消");
        voiceHoldBtn.setGravity(Gravity.CENTER);
        voiceHoldBtn.setBackground(ui.solid(PAGE_BG, 12, LINE, 1));
        // Starts hidden. applyVoiceMode later shows it if the bar was asked to open in voice mode.
        voiceHoldBtn.setVisibility(View.GONE);
        FrameLayout.LayoutParams holdLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        inputStack.addView(voiceHoldBtn, holdLp);
        // Both backgrounds are created once and swapped on touch, so no drawable is allocated per
        // touch event.
        final GradientDrawable holdIdleBg = ui.solid(PAGE_BG, 12, LINE, 1);
        final GradientDrawable holdActiveBg = ui.solid(ACCENT_SOFT, 12, ACCENT, 1);
        // A one-element array lets the touch lambda below store the press's start Y, because a
        // lambda can only capture effectively final locals.
        final float[] holdStartY = new float[] { 0f };

        row.addView(inputStack, inputStackLp);

        FrameLayout emojiBtn = FriendsIcons.createIconSlot(context, "emoji", false, 0, 22);
        emojiBtn.setMinimumWidth(dp(40));
        emojiBtn.setMinimumHeight(dp(44));
        // Casts the slot's first child to ImageView. If createIconSlot puts anything else first,
        // this cast throws ClassCastException.
        ImageView emojiBtnArt = (ImageView) emojiBtn.getChildAt(0);
        row.addView(emojiBtn);

        FrameLayout plusBtn = FriendsIcons.createIconSlot(context, "chat_plus", false, 0, 22);
        plusBtn.setMinimumWidth(dp(40));
        plusBtn.setMinimumHeight(dp(44));
        row.addView(plusBtn);

        TextView sendBtn = ui.text("发送", Color.WHITE, 13, true);
        sendBtn.setBackground(ui.solid(palette.accent, 14, Color.TRANSPARENT, 0));
        sendBtn.setMinWidth(dp(52));
        sendBtn.setSingleLine(true);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setMinimumHeight(dp(44));
        sendBtn.setPadding(dp(10), dp(8), dp(10), dp(8));
        row.addView(sendBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outer.addView(row);

        // Both panels start hidden. Their visibility is then driven by the emojiVisible and
        // attachVisible flags on the holder.
        LinearLayout emojiPanel = buildEmojiPanel(input);
        emojiPanel.setVisibility(View.GONE);
        outer.addView(emojiPanel);

        LinearLayout attachPanel = buildAttachPanel(extras);
        attachPanel.setVisibility(View.GONE);
        outer.addView(attachPanel);

        ChatInputBar barHolder = new ChatInputBar(outer, input, voiceHoldBtn, voiceToggle, voiceToggleArt,
                voiceToggleFbGlyph, sendBtn, emojiBtn, emojiBtnArt, plusBtn, emojiPanel, attachPanel);
        // Set before applyVoiceMode runs below, so the first layout already matches the requested
        // mode.
        barHolder.voiceMode = voiceMode;

        // Each edit re-evaluates the send button, so it dims and disables as soon as the text
        // becomes blank.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendState(barHolder);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Touching the field closes both panels on ACTION_DOWN. Returning false lets the EditText
        // still handle the touch itself, for focus and cursor placement.
        input.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                barHolder.emojiVisible = false;
                barHolder.attachVisible = false;
                emojiPanel.setVisibility(View.GONE);
                attachPanel.setVisibility(View.GONE);
            }
            return false;
        });

        // Applies the starting mode once all views exist, because applyVoiceMode touches every
        // child the holder references.
        applyVoiceMode(barHolder);

        // Flips the mode and re-applies it. Entering voice mode hides the keyboard; leaving it
        // puts focus back on the field.
        FriendsIcons.prepareClickableSlot(voiceToggle, v -> {
            barHolder.voiceMode = !barHolder.voiceMode;
            applyVoiceMode(barHolder);
            if (barHolder.voiceMode) {
                hideKeyboard(input);
            } else {
                input.requestFocus();
            }
        });

        // Ignored in voice mode even if the button were reached. For example, "  hi  " sends "hi",
        // while "   " sends nothing. The field is not cleared here.
        ui.bindClick(sendBtn, v -> {
            if (barHolder.voiceMode) {
                return;
            }
            String raw = input.getText().toString().trim();
            if (!raw.isEmpty() && sendTextCallback != null) {
                sendTextCallback.accept(raw);
            }
        });
        // The emoji and attachment panels exclude each other: each button closes the other panel
        // before toggling its own. For example, tapping emoji while the attachment panel is open
        // closes that panel and opens emoji.
        FriendsIcons.prepareClickableSlot(emojiBtn, v -> {
            barHolder.attachVisible = false;
            barHolder.attachPanel.setVisibility(View.GONE);
            barHolder.emojiVisible = !barHolder.emojiVisible;
            barHolder.emojiPanel.setVisibility(barHolder.emojiVisible ? View.VISIBLE : View.GONE);
            if (barHolder.emojiVisible) {
                hideKeyboard(input);
            }
        });
        FriendsIcons.prepareClickableSlot(plusBtn, v -> {
            barHolder.emojiVisible = false;
            barHolder.emojiPanel.setVisibility(View.GONE);
            barHolder.attachVisible = !barHolder.attachVisible;
            barHolder.attachPanel.setVisibility(barHolder.attachVisible ? View.VISIBLE : View.GONE);
            if (barHolder.attachVisible) {
                hideKeyboard(input);
            }
        });

        // Handles the whole press-and-hold gesture itself, returning true for down, move and up so
        // it keeps receiving the events.
        voiceHoldBtn.setOnTouchListener((v, event) -> {
            // Outside voice mode, or with no hold listener, the touch is not consumed and no
            // recording callbacks fire.
            if (!barHolder.voiceMode || voiceHold == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    holdStartY[0] = event.getRawY();
                    v.setBackground(holdActiveBg);
                    v.setScaleX(0.98f);
                    v.setScaleY(0.98f);
                    voiceHold.onHoldStart();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Cancel means the finger is more than dp(80) above the press point. For
                    // example, if dp(80) came to 240 and the press began at Y 1800, a move to 1550
                    // is below 1560 and so cancels, while sliding back to 1600 clears it.
                    boolean cancel = event.getRawY() < holdStartY[0] - dp(80);
                    voiceHold.onHoldMove(event.getRawY(), cancel);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A system ACTION_CANCEL, such as a parent taking over the gesture, always
                    // counts as cancelled. A release uses the same threshold as the move case.
                    boolean cancel = event.getActionMasked() == MotionEvent.ACTION_CANCEL
                            || event.getRawY() < holdStartY[0] - dp(80);
                    // Restores the idle look before reporting the end, so the button looks normal
                    // even if the callback throws or takes time.
                    v.setBackground(holdIdleBg);
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    voiceHold.onHoldEnd(cancel);
                    return true;
                }
                default:
                    return false;
            }
        });

        return barHolder;
    }

    private LinearLayout buildEmojiPanel(EditText input) {
        // The emoji panel is built elsewhere and is handed the EditText this bar created.
        return ChatEmojiPanel.create(context, ui, input);
    }

    /** 微信式加号面板：相册 / 文件 圆角小面板，两格等分。 */
    private LinearLayout buildAttachPanel(ChatInputExtras extras) {
        // Two equal cells in one horizontal row. With null extras each cell still reacts to taps
        // but calls nothing.
        LinearLayout panel = ui.vertical();
        panel.setBackgroundColor(PAGE_BG);
        panel.setPadding(dp(12), dp(12), dp(12), dp(16));

        LinearLayout grid = ui.horizontal();
        grid.addView(attachCell("相册", "attach_album", v -> {
            if (extras != null) {
                extras.onPickImage();
            }
        }), attachCellLp());
        grid.addView(attachCell("文件", "attach_file", v -> {
            if (extras != null) {
                extras.onPickFile();
            }
        }), attachCellLp());
        panel.addView(grid);
        return panel;
    }

    /**
     * A 56dp card holding a centred 26dp icon, with the label below it. If iconRes returns 0, no
     * image is set and the card shows empty.
     */
    private LinearLayout attachCell(String label, String iconKey, View.OnClickListener click) {
        LinearLayout cell = ui.vertical();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout icon = new FrameLayout(context);
        icon.setBackground(whiteCard(18));
        int size = dp(56);
        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        ImageView span = new ImageView(context);
        int resId = FriendsIcons.iconRes(iconKey);
        if (resId != 0) {
            span.setImageResource(resId);
        }
        span.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconSize = dp(26);
        FrameLayout.LayoutParams spanParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        spanParams.gravity = Gravity.CENTER;
        icon.addView(span, spanParams);
        cell.addView(icon);
        TextView t = ui.text(label, AppTheme.MUTED, 11, false);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        cell.addView(t, lp);
        ui.bindClick(cell, click);
        return cell;
    }

    /**
     * Weight 1 with zero width splits the row evenly. Every cell, including the last, gets an 8dp
     * right margin.
     */
    private LinearLayout.LayoutParams attachCellLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = dp(8);
        return lp;
    }

    /** 聊天会话行包装为可左滑的行。 */
    ChatSwipeRow wrapChatRowSwipe(View row, ChatSwipeRow.Actions actions) {
        // Wraps the finished row so it can be swiped left. The actions and the 72 are forwarded
        // unchanged to ChatSwipeRow.
        return new ChatSwipeRow(context, row, 72, actions);
    }

    /** 微信式录音覆盖层（波形 + 计时 + 取消提示）。 */
    VoiceRecordOverlay buildVoiceRecordOverlay() {
        // A full-area layer with a translucent black scrim (alpha 90 of 255, about 35 percent)
        // that starts GONE. The caller adds root to its layout and toggles its visibility.
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(Color.argb(90, 0, 0, 0));
        overlay.setVisibility(View.GONE);

        LinearLayout panel = ui.vertical();
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackground(whiteCard(24));
        panel.setPadding(dp(28), dp(22), dp(28), dp(22));

        VoiceWaveView wave = new VoiceWaveView(context);
        // Five bars, coloured with the same mic colour used for voice bubbles.
        wave.setBarCount(5);
        wave.setWaveColor(iconColor("mic"));
        panel.addView(wave, new LinearLayout.LayoutParams(dp(100), dp(44)));

        TextView timer = ui.text("0''", AppTheme.TEXT, 22, true);
        timer.setGravity(Gravity.CENTER);
        panel.addView(timer, topMargin(10));

        TextView hint = ui.text("松开发送 · 上滑取消", SECONDARY, 13, false);
        hint.setGravity(Gravity.CENTER);
        panel.addView(hint, topMargin(8));

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        overlay.addView(panel, panelLp);

        return new VoiceRecordOverlay(overlay, panel, hint, timer, wave);
    }

    /**
     * A null overlay is ignored. The timer shows the seconds followed by two apostrophes, so 7
     * becomes 7''. cancelMode switches the hint text, its colour, the panel background and the
     * wave colour together.
     */
    void updateVoiceRecordOverlay(VoiceRecordOverlay overlay, int seconds, boolean cancelMode) {
        if (overlay == null) {
            return;
        }
        overlay.timer.setText(seconds + "''");
        overlay.hint.setText(cancelMode ? "松开手指，取消发送" : "松开发送 · 上滑取消");
        overlay.hint.setTextColor(cancelMode ? AppTheme.RED : AppTheme.MUTED);
        overlay.panel.setBackground(whiteCard(24));
        if (cancelMode) {
            overlay.panel.setBackground(ui.solid(ACCENT_SOFT, 24, ACCENT, 1));
        } else {
            overlay.panel.setBackground(whiteCard(24));
        }
        overlay.wave.setWaveColor(cancelMode ? AppTheme.RED : iconColor("mic"));
    }

    /**
     * Voice mode hides the field, emoji, plus and send, shows the hold button and closes both
     * panels. Text mode reverses the visibility but does not reopen any panel. It ends with
     * updateSendState so the send button matches the new mode.
     */
    private void applyVoiceMode(ChatInputBar barHolder) {
        barHolder.input.setVisibility(barHolder.voiceMode ? View.GONE : View.VISIBLE);
        barHolder.voiceHold.setVisibility(barHolder.voiceMode ? View.VISIBLE : View.GONE);
        // The toggle shows the mode it will switch to: keyboard while in voice mode, mic while
        // typing.
        applyModeToggleIcon(barHolder, barHolder.voiceMode ? "keyboard" : "mic", "");
        barHolder.modeToggle.setContentDescription(barHolder.voiceMode ? "切换文字输入" : "切换语音输入");
        barHolder.emojiBtn.setVisibility(barHolder.voiceMode ? View.GONE : View.VISIBLE);
        barHolder.plusBtn.setVisibility(barHolder.voiceMode ? View.GONE : View.VISIBLE);
        if (barHolder.voiceMode) {
            barHolder.emojiVisible = false;
            barHolder.attachVisible = false;
            barHolder.emojiPanel.setVisibility(View.GONE);
            barHolder.attachPanel.setVisibility(View.GONE);
        }
        updateSendState(barHolder);
    }

    /**
     * With a drawable resource, the image is shown with its own colours (the filter is cleared)
     * and the text glyph is hidden. When iconRes returns 0, the fallback text is shown instead.
     */
    private void applyModeToggleIcon(ChatInputBar barHolder, String key, String fallbackGlyph) {
        int resId = FriendsIcons.iconRes(key);
        if (resId != 0) {
            barHolder.modeToggleIcon.setImageResource(resId);
            barHolder.modeToggleIcon.clearColorFilter();
            barHolder.modeToggleIcon.setVisibility(View.VISIBLE);
            barHolder.modeToggleFallback.setVisibility(View.GONE);
            return;
        }
        barHolder.modeToggleFallback.setText(fallbackGlyph);
        barHolder.modeToggleIcon.setVisibility(View.GONE);
        barHolder.modeToggleFallback.setVisibility(View.VISIBLE);
    }

    LinearLayout messageRow(org.json.JSONObject msg, NativeDesign.AvatarView avatar, View.OnLongClickListener longPress) {
        // Plain row with no voice playback and no group names.
        return messageRow(msg, avatar, longPress, null, "");
    }

    LinearLayout messageRow(org.json.JSONObject msg, NativeDesign.AvatarView avatar, View.OnLongClickListener longPress,
            VoicePlayListener voicePlay, String playingVoiceId) {
        // Defaults groupMode to false, so sender names are not shown.
        return messageRow(msg, avatar, longPress, voicePlay, playingVoiceId, false);
    }

    /** groupMode=true 时在非我发言气泡上方显示昵称。 */
    LinearLayout messageRow(org.json.JSONObject msg, NativeDesign.AvatarView avatar, View.OnLongClickListener longPress,
            VoicePlayListener voicePlay, String playingVoiceId, boolean groupMode) {
        // A null message yields an empty layout, so callers can add the result unconditionally.
        if (msg == null) {
            return ui.vertical();
        }
        boolean fromMe = msg.optBoolean("fromMe", false);
        boolean revoked = msg.optBoolean("revoked", false);
        String msgId = msg.optString("id", "");

        LinearLayout row = ui.vertical();
        // The outer row and the bubble row are both tagged with the message id, so callers can
        // find a message's views with findViewWithTag.
        row.setTag(msgId);
        row.setPadding(dp(14), dp(4), dp(14), dp(4));

        // Revoked and system messages become a centred grey tip, with a fixed fallback text when
        // none is given. They return early with no avatar, time or listeners.
        if (revoked || "system".equalsIgnoreCase(msg.optString("type"))) {
            TextView tip = ui.text(msg.optString("text", "消息已撤回"), SECONDARY, 12, false);
            tip.setGravity(Gravity.CENTER);
            tip.setPadding(0, dp(5), 0, dp(5));
            row.addView(tip);
            return row;
        }

        LinearLayout bubbleRow = ui.horizontal();
        bubbleRow.setTag(msgId);
        bubbleRow.setGravity((fromMe ? Gravity.END : Gravity.START) | Gravity.TOP);

        LinearLayout bubbleCol = ui.vertical();
        bubbleCol.setGravity(fromMe ? Gravity.END : Gravity.START);
        // 群聊非我发言 → 昵称小字
        if (groupMode && !fromMe) {
            String senderName = msg.optString("senderName", "");
            // Skips an empty name and also the literal text null, which org.json's optString
            // returns for a JSON null value.
            if (!senderName.isEmpty() && !"null".equalsIgnoreCase(senderName)) {
                TextView nameTv = ui.text(senderName, SECONDARY, 11, false);
                nameTv.setPadding(dp(2), 0, dp(2), dp(4));
                bubbleCol.addView(nameTv);
            }
        }
        // A missing or unrecognised type falls to the text bubble, which shows the text field or
        // an empty string.
        String type = msg.optString("type", "text");
        View bubbleInner;
        if ("voice".equals(type)) {
            bubbleInner = buildVoiceBubble(msg, fromMe, voicePlay, playingVoiceId);
        } else if ("image".equals(type)) {
            bubbleInner = buildImageBubble(msg, fromMe);
        } else if ("file".equals(type)) {
            bubbleInner = buildFileBubble(msg, fromMe);
        } else {
            bubbleInner = buildTextBubble(msg, fromMe, false);
        }

        if (longPress != null) {
            bubbleInner.setOnLongClickListener(longPress);
            // For voice messages the first child is the playable bubble, which has its own click
            // handler, so it needs the long-press listener too or long presses on it would not
            // reach the menu.
            if ("voice".equals(type) && bubbleInner instanceof ViewGroup && ((ViewGroup) bubbleInner).getChildCount() > 0) {
                ((ViewGroup) bubbleInner).getChildAt(0).setOnLongClickListener(longPress);
            }
        }
        // 图片/文件气泡点击交给 MainActivity 打开
        if (("image".equals(type) || "file".equals(type)) && context instanceof com.solvizo.sharepoints.MainActivity) {
            final org.json.JSONObject msgRef = msg;
            final android.view.View.OnClickListener openClick = v -> ((com.solvizo.sharepoints.MainActivity) context).openChatAttachment(msgRef);
            bubbleInner.setOnClickListener(openClick);
            if (bubbleInner instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) bubbleInner;
                for (int gi = 0; gi < g.getChildCount(); gi++) {
                    g.getChildAt(gi).setOnClickListener(openClick);
                }
            }
        }
        bubbleCol.addView(bubbleInner);

        // A missing or non-positive time shows no label. Otherwise it is formatted as
        // hours:minutes in 24-hour form, in the device's default time zone.
        long time = msg.optLong("time", 0);
        if (time > 0) {
            TextView tv = ui.text(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(time)), SECONDARY, 10, false);
            tv.setPadding(dp(3), dp(4), dp(3), 0);
            bubbleCol.addView(tv);
        }

        // The avatar goes before the bubble for others and after it for my own messages. Only one
        // branch adds it, so the same view is never added twice, but it must not already have a
        // parent.
        if (!fromMe && avatar != null) {
            bubbleRow.addView(avatar, new LinearLayout.LayoutParams(dp(34), dp(34)));
        }
        // The 8dp margin always faces the avatar side, separating the bubble from the avatar.
        LinearLayout.LayoutParams bubbleParams = wrap();
        if (fromMe) {
            bubbleParams.rightMargin = dp(8);
        } else {
            bubbleParams.leftMargin = dp(8);
        }
        bubbleRow.addView(bubbleCol, bubbleParams);
        if (fromMe && avatar != null) {
            bubbleRow.addView(avatar, new LinearLayout.LayoutParams(dp(34), dp(34)));
        }
        // The whole bubble row also takes the long-press, so pressing beside the bubble opens the
        // same menu.
        if (longPress != null) {
            bubbleRow.setOnLongClickListener(longPress);
        }
        row.addView(bubbleRow);
        return row;
    }

    /**
     * The revoked flag only changes the text colour and background. Width is capped by
     * messageMaxWidth so long text wraps.
     */
    private View buildTextBubble(org.json.JSONObject msg, boolean fromMe, boolean revoked) {
        TextView bubble = ui.text(msg.optString("text", ""), revoked ? SECONDARY : INK, 15, false);
        bubble.setLineSpacing(dp(2), 1.08f);
        bubble.setPadding(dp(16), dp(13), dp(16), dp(13));
        bubble.setBackground(bubbleBg(fromMe, revoked));
        bubble.setMaxWidth(messageMaxWidth());
        return bubble;
    }

    /**
     * The duration is clamped to at least 1 second. The width is dp(min(220, max(100, sec*5+88))),
     * then capped by messageMaxWidth. For example, 1s gives 93, raised to 100; 10s gives 138; 30s
     * gives 238, clipped to 220. So 1 and 2 seconds share the minimum, and from 27 seconds on the
     * width stays at 220.
     */
    private View buildVoiceBubble(org.json.JSONObject msg, boolean fromMe, VoicePlayListener voicePlay, String playingVoiceId) {
        int sec = Math.max(1, msg.optInt("voiceSec", 1));
        String mediaUrl = msg.optString("mediaUrl", "");
        String voiceId = msg.optString("id", "");
        boolean playing = voiceId.equals(playingVoiceId);
        int waveColor = iconColor("mic");

        LinearLayout wrap = ui.horizontal();
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setMinimumHeight(dp(46));
        wrap.setPadding(dp(12), dp(10), dp(12), dp(10));
        wrap.setBackground(bubbleBg(fromMe, false));
        int w = Math.min(messageMaxWidth(), dp(Math.min(220, Math.max(100, sec * 5 + 88))));
        wrap.setMinimumWidth(w);

        TextView secText = ui.text(sec + "''", AppTheme.TEXT, 14, false);
        VoicePlayIconView wave = new VoicePlayIconView(context);
        // Tagged so the caller can find the play icon with findViewWithTag and start or stop its
        // animation without rebuilding the row.
        wave.setTag("voice_play_icon");
        wave.setFromMe(fromMe);
        wave.setIconColor(waveColor);
        wave.setAnimating(playing);
        LinearLayout.LayoutParams waveLp = new LinearLayout.LayoutParams(dp(32), dp(24));
        // Mine puts the duration then the icon, and others put the icon then the duration, so the
        // icon sits toward the outer side of each bubble.
        if (fromMe) {
            wrap.addView(secText);
            waveLp.leftMargin = dp(8);
            wrap.addView(wave, waveLp);
        } else {
            wrap.addView(wave, waveLp);
            LinearLayout.LayoutParams secLp = wrap();
            secLp.leftMargin = dp(8);
            wrap.addView(secText, secLp);
        }
        ui.bindClick(wrap, v -> {
            if (voicePlay != null) {
                voicePlay.onVoicePlay(voiceId, mediaUrl);
            }
        });

        // The column holds the bubble first and the transcription link second. messageRow depends
        // on that order when it adds the long-press to child 0.
        LinearLayout col = ui.vertical();
        col.addView(wrap);
        // 语音转文字入口
        TextView transcribe = ui.plainText("转文字  ›", AppTheme.BRAND, 12, true);
        transcribe.setMinHeight(dp(40));
        transcribe.setGravity(Gravity.CENTER_VERTICAL);
        transcribe.setContentDescription("将这条好友语音转为文字");
        // Outside MainActivity the link shows but a tap does nothing.
        transcribe.setOnClickListener(v -> {
            if (context instanceof com.solvizo.sharepoints.MainActivity) {
                ((com.solvizo.sharepoints.MainActivity) context).transcribeChatMessage(voiceId);
            }
        });
        col.addView(transcribe);
        return col;
    }

    /**
     * Sets up a fixed 180dp-high placeholder with a LINE-coloured background and width
     * min(messageMaxWidth, dp(220)). Nothing here loads the image; the media URL is stored on the
     * frame's tag and the ImageView is tagged chat_image for the caller.
     */
    private View buildImageBubble(org.json.JSONObject msg, boolean fromMe) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(bubbleBg(fromMe, false));
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setTag("chat_image");
        iv.setBackgroundColor(LINE);
        int maxW = Math.min(messageMaxWidth(), dp(220));
        int h = dp(180);
        frame.addView(iv, new FrameLayout.LayoutParams(maxW, h));
        // Clips the cropped image to the bubble's rounded outline so its corners do not show past
        // the background.
        frame.setClipToOutline(true);
        frame.setTag(msg.optString("mediaUrl", ""));
        return frame;
    }

    /**
     * The title prefers fileName, then text, then a fixed placeholder. The size line is added only
     * for a positive fileSize, formatted by Formatter.formatFileSize, so a missing size shows just
     * the open-or-save hint.
     */
    private View buildFileBubble(org.json.JSONObject msg, boolean fromMe) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(14), dp(14), dp(14));
        row.setBackground(bubbleBg(fromMe, false));
        View icon = FriendsIcons.createIcon(context, "attach_file", false, dp(30));
        row.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout col = ui.vertical();
        TextView title = ui.text(msg.optString("fileName", msg.optString("text", "[文件]")), INK, 14, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title is limited to messageMaxWidth minus dp(76), but never narrower than dp(90), so
        // on narrow screens it keeps a usable width.
        title.setMaxWidth(Math.max(dp(90), messageMaxWidth() - dp(76)));
        col.addView(title);
        long size = msg.optLong("fileSize", 0);
        String meta = (size > 0 ? Formatter.formatFileSize(context, size) + " · " : "") + "点击打开或保存";
        col.addView(ui.text(meta, SECONDARY, 10, false), topMargin(4));
        LinearLayout.LayoutParams fileLp = wrap();
        fileLp.leftMargin = dp(10);
        row.addView(col, fileLp);
        return row;
    }

    /**
     * GradientDrawable takes radii as x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left. Mine gets the small tail at top-right and others at top-left, the corner
     * nearest the avatar.
     */
    private GradientDrawable bubbleBg(boolean fromMe, boolean revoked) {
        GradientDrawable gd = new GradientDrawable();
        int r = dp(20);
        int tail = dp(6);
        float[] radii;
        if (fromMe) {
            radii = new float[] { r, r, tail, tail, r, r, r, r };
        } else {
            radii = new float[] { tail, tail, r, r, r, r, r, r };
        }
        gd.setCornerRadii(radii);
        // Revoked bubbles get a transparent fill and no stroke. Mine get a diagonal tint-to-paper
        // gradient with the palette line stroke; others get plain white.
        if (revoked) {
            gd.setColor(Color.TRANSPARENT);
        } else if (fromMe) {
            gd.setOrientation(GradientDrawable.Orientation.TL_BR);
            gd.setColors(new int[] { palette.tint, palette.paper });
            gd.setStroke(Math.max(1, dp(0.5f)), palette.line);
        } else {
            gd.setColor(Color.WHITE);
        }
        // Only others' non-revoked bubbles get this fixed grey hairline.
        if (!fromMe && !revoked) {
            gd.setStroke(Math.max(1, dp(0.5f)), Color.rgb(229, 233, 239));
        }
        return gd;
    }

    /**
     * A null avatar is simply skipped and the labels start at the padding. The subtitle line
     * appears only when non-empty, and a chevron always ends the row.
     */
    LinearLayout contactRow(View avatar, String name, String subtitle, View.OnClickListener click) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(76));
        row.setPadding(dp(16), dp(13), dp(16), dp(13));
        row.setBackground(whiteCard(18));

        if (avatar != null) {
            row.addView(avatar, new LinearLayout.LayoutParams(dp(46), dp(46)));
        }

        LinearLayout labels = ui.vertical();
        labels.addView(ui.textSingleLine(name, INK, 15, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            labels.addView(ui.textSingleLine(subtitle, SECONDARY, 12, false), topMargin(5));
        }
        LinearLayout.LayoutParams labelsLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelsLp.leftMargin = dp(12);
        row.addView(labels, labelsLp);
        row.addView(chevronView());
        wireRowClick(row, click);
        return row;
    }

    /**
     * wish must be non-null, since its fields are read directly. The card tag uses the id, or 0
     * when the id is missing. Both the avatar and the author column open the person. The support
     * controls are tagged so updateWishSupport can find them later on the same card.
     */
    LinearLayout wishCard(org.json.JSONObject wish, View avatar, String caption, View.OnClickListener openPerson,
                          View.OnClickListener supportClick) {
        LinearLayout card = ui.vertical();
        card.setPadding(dp(16), dp(17), dp(16), dp(14));
        card.setBackground(whiteCard(20));
        card.setTag("wish_card:" + wish.optLong("id"));

        LinearLayout header = ui.horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        avatar.setContentDescription(wish.optString("author", "用户") + "的头像");
        avatar.setOnClickListener(openPerson);
        header.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout author = ui.vertical();
        author.addView(ui.textSingleLine(wish.optString("author", "用户"), INK, 15, true));
        author.addView(ui.plainText(caption, SECONDARY, 11, false), topMargin(4));
        author.setOnClickListener(openPerson);
        LinearLayout.LayoutParams authorLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        authorLp.leftMargin = dp(11);
        header.addView(author, authorLp);

        // Fixed colours here, not palette ones, so this badge does not follow the palette.
        TextView badge = ui.plainText("美好心愿", 0xff996a35, 10, true);
        badge.setPadding(dp(9), dp(5), dp(9), dp(5));
        badge.setBackground(ui.solid(0xfffff3dd, 10, Color.TRANSPARENT, 0));
        header.addView(badge);
        card.addView(header);

        TextView body = ui.plainText(wish.optString("text", ""), INK, 15, false);
        body.setLineSpacing(dp(4), 1.1f);
        card.addView(body, topMargin(15));

        View divider = new View(context);
        divider.setBackgroundColor(LINE);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerLp.topMargin = dp(16);
        card.addView(divider, dividerLp);

        LinearLayout action = ui.horizontal();
        action.setGravity(Gravity.CENTER_VERTICAL);
        action.setPadding(0, dp(10), 0, 0);
        TextView supportCount = ui.plainText("", SECONDARY, 12, false);
        supportCount.setTag("wish_support_count");
        action.addView(supportCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout supportBtn = ui.horizontal();
        supportBtn.setTag("wish_support_action");
        supportBtn.setGravity(Gravity.CENTER);
        supportBtn.setPadding(dp(12), 0, dp(12), 0);
        supportBtn.setMinimumHeight(dp(44));

        // 助力按钮：图标 + 文字，文字与配色由 updateWishSupport 填充
        ImageView supportGlyph = new ImageView(context);
        supportGlyph.setImageResource(R.drawable.ic_wish_support);
        supportGlyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        supportBtn.addView(supportGlyph, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView label = ui.plainText("", ACCENT, 12, true);
        label.setTag("wish_support_label");
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.leftMargin = dp(5);
        supportBtn.addView(label, labelLp);
        ui.bindClick(supportBtn, supportClick);
        action.addView(supportBtn);
        card.addView(action);
        // Fills the support texts once at build time, so a fresh card never shows empty labels.
        updateWishSupport(card, wish);
        return card;
    }

    /**
     * Finds its views by tag, so card must come from wishCard, or the lookups return null and the
     * text calls fail. The count is clamped at 0: 5 shows the count line, while 0 or a negative
     * value shows the be-the-first line.
     */
    void updateWishSupport(View card, org.json.JSONObject wish) {
        boolean supported = wish.optBoolean("supported");
        long count = Math.max(0, wish.optLong("supportCount"));
        TextView supportCount = card.findViewWithTag("wish_support_count");
        supportCount.setText(count > 0 ? count + " 人送上祝福" : "送上第一份祝福");

        TextView supportLabel = card.findViewWithTag("wish_support_label");
        supportLabel.setText(supported ? "已助力" : "为 TA 助力");
        supportLabel.setTextColor(supported ? 0xff477c71 : 0xffc35e47);
        View support = card.findViewWithTag("wish_support_action");
        support.setSelected(supported);
        // The spoken text includes both the state and the clamped count, and for a supported wish
        // says that tapping withdraws it.
        support.setContentDescription((supported ? "已助力，点击撤回" : "为这条祈愿助力")
                + "，当前 " + count + " 人助力");
        support.setBackground(ui.solid(
                supported ? 0xffebf6f0 : 0xfffff0e8,
                22, supported ? 0xffd2e9dc : 0xffffdfce, 1));
    }

    /** 通用内容卡：标题 + 正文 + 底部说明。 */
    LinearLayout contentCard(String title, String body, String footnote) {
        // The footnote is added only when non-empty. The body is not limited to one line, so long
        // text grows the card.
        LinearLayout card = ui.vertical();
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(whiteCard(20));
        card.addView(ui.textSingleLine(title, INK, 13, true));
        TextView b = ui.text(body, INK, 15, false);
        b.setLineSpacing(dp(4), 1.1f);
        card.addView(b, topMargin(10));
        if (footnote != null && !footnote.isEmpty()) {
            card.addView(ui.text(footnote, SECONDARY, 11, false), topMargin(12));
        }
        return card;
    }

    /**
     * The icon badge is decorative (null click). The same listener is bound to the inner row and
     * to the wrapper, so a tap anywhere in the wrapper, divider included, triggers it. A divider
     * is added only when asked for.
     */
    LinearLayout listRow(String icon, String title, String desc, boolean divider, View.OnClickListener click) {
        LinearLayout wrap = ui.vertical();
        wrap.setBackgroundColor(AppTheme.CARD);
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(13), dp(14), dp(13));
        row.addView(iconButton(icon, true, 26, null), new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout labels = ui.vertical();
        LinearLayout.LayoutParams labelsLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelsLp.leftMargin = dp(12);
        labels.addView(ui.textSingleLine(title, AppTheme.TEXT, 15, true));
        if (desc != null && !desc.isEmpty()) {
            labels.addView(ui.textSingleLine(desc, AppTheme.MUTED, 12, false), topMargin(3));
        }
        row.addView(labels, labelsLp);
        row.addView(chevronView());
        wireRowClick(row, click);
        wrap.addView(row);
        if (divider) {
            wrap.addView(listDivider());
        }
        wireRowClick(wrap, click);
        return wrap;
    }

    /**
     * A fresh wrap-content LayoutParams on each call, because one params object cannot be shared
     * between views.
     */
    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    LinearLayout discoverCell(String icon, String title, String desc, View.OnClickListener click) {
        // Replaces menuRow's 94dp minimum height with 80dp; everything else matches a menu row.
        LinearLayout cell = menuRow(icon, title, desc, click);
        cell.setMinimumHeight(dp(80));
        return cell;
    }

    /**
     * The action text appears only when non-empty and is tappable only with a listener. A 44dp
     * minimum height keeps it a usable touch target.
     */
    LinearLayout sectionHeader(String title, String action, View.OnClickListener click) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(40));
        row.setPadding(dp(3), dp(4), dp(3), dp(4));
        row.addView(ui.textSingleLine(title, SECONDARY, 12, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (action != null && !action.isEmpty()) {
            TextView act = ui.textSingleLine(action, ACCENT, 12, true);
            act.setGravity(Gravity.CENTER);
            act.setMinHeight(dp(44));
            act.setPadding(dp(12), 0, 0, 0);
            if (click != null) {
                ui.bindClick(act, click);
            }
            row.addView(act);
        }
        return row;
    }

    /**
     * Centres the avatar, name and user line inside a card with the diagonal brand tint
     * background.
     */
    LinearLayout meHeader(NativeDesign.AvatarView avatar, String name, String userline) {
        LinearLayout card = ui.vertical();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(20), dp(24), dp(20), dp(24));
        card.setBackground(brandTintCard(22));
        card.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView nameView = ui.text(name, INK, 19, true);
        nameView.setGravity(Gravity.CENTER);
        card.addView(nameView, topMargin(12));
        TextView line = ui.text(userline, SECONDARY, 12, false);
        line.setGravity(Gravity.CENTER);
        card.addView(line, topMargin(6));
        return card;
    }

    /**
     * The icon badge's own background is replaced with a paper fill and line stroke, so boxed
     * icons look the same in every menu row.
     */
    LinearLayout menuRow(String icon, String title, String desc, View.OnClickListener click) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(94));
        row.setPadding(dp(16), dp(17), dp(16), dp(17));
        row.setBackground(whiteCard(18));
        FrameLayout badge = iconButton(icon, true, 35, null);
        badge.setBackground(ui.solid(palette.paper, 16, palette.line, 1));
        row.addView(badge, new LinearLayout.LayoutParams(dp(50), dp(50)));

        LinearLayout labels = ui.vertical();
        labels.addView(ui.textSingleLine(title, INK, 15, true));
        if (desc != null && !desc.isEmpty()) {
            labels.addView(ui.textSingleLine(desc, SECONDARY, 12, false), topMargin(5));
        }
        LinearLayout.LayoutParams labelsLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelsLp.leftMargin = dp(11);
        row.addView(labels, labelsLp);
        row.addView(chevronView());
        wireRowClick(row, click);
        return row;
    }

    /**
     * whiteCard and elevatedCard both resolve to palette.surface with the radius passed through
     * dp. Neither sets a view elevation.
     */
    GradientDrawable whiteCard(float radiusDp) {
        return elevatedCard(radiusDp);
    }

    GradientDrawable elevatedCard(float radiusDp) {
        return palette.surface(dp(radiusDp));
    }

    /**
     * A diagonal gradient from white to the palette tint with a hairline stroke; used by meHeader.
     */
    GradientDrawable brandTintCard(float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { Color.WHITE, palette.tint });
        g.setCornerRadius(dp(radiusDp));
        g.setStroke(Math.max(1, dp(0.5f)), palette.line);
        return g;
    }

    /**
     * A new white drawable on each call, so callers can change it without affecting other views.
     */
    GradientDrawable topBarBg() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        return gd;
    }

    /**
     * A null view is ignored. The elevation value becomes a corner radius with an 18 floor and the
     * real elevation is set to 0: for example 6 gives radius 18, and 24 gives 24.
     */
    void applyCardElevation(View view, float elevationDp) {
        if (view == null) {
            return;
        }
        view.setElevation(0);
        view.setBackground(whiteCard(Math.max(18, elevationDp)));
    }

    /**
     * The screen width minus dp(128), never below dp(140), so bubbles leave room for the avatar
     * and margins yet stay readable on small screens.
     */
    private int messageMaxWidth() {
        return Math.max(dp(140), context.getResources().getDisplayMetrics().widthPixels - dp(128));
    }

    /**
     * Uses the target's window token. If no input method service is available, nothing happens.
     */
    private void hideKeyboard(View target) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * The button is enabled only with non-blank text in text mode, while the alpha depends on the
     * text alone. For example, "   " leaves it disabled at 0.38 alpha. In voice mode it is hidden.
     */
    private void updateSendState(ChatInputBar barHolder) {
        boolean hasText = !barHolder.input.getText().toString().trim().isEmpty();
        barHolder.sendBtn.setEnabled(hasText && !barHolder.voiceMode);
        barHolder.sendBtn.setAlpha(hasText ? 1f : 0.38f);
        barHolder.sendBtn.setVisibility(barHolder.voiceMode ? View.GONE : View.VISIBLE);
    }

    /**
     * A centred card with an icon slot, a bold title and line-spaced description; both texts wrap.
     */
    LinearLayout emptyState(String title, String desc, String icon) {
        LinearLayout empty = ui.vertical();
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setPadding(dp(22), dp(22), dp(22), dp(22));
        empty.setBackground(whiteCard(20));
        empty.addView(FriendsIcons.createIconSlot(context, icon, false, 0, 32), new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView titleText = ui.text(title, INK, 14, true);
        titleText.setGravity(Gravity.CENTER);
        empty.addView(titleText, topMargin(12));
        TextView descText = ui.text(desc, SECONDARY, 12, false);
        descText.setGravity(Gravity.CENTER);
        descText.setLineSpacing(dp(3), 1.1f);
        empty.addView(descText, topMargin(6));
        return empty;
    }

    /**
     * Formats the timestamp as month and day with Locale.CHINA in the device's default time zone,
     * with no year. The params are set on the view itself, so a plain addView keeps the 26dp
     * height, horizontal centring and margins.
     */
    View dateSeparator(long ts) {
        TextView sep = ui.text(new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(ts)), SECONDARY, 11, true);
        sep.setGravity(Gravity.CENTER);
        sep.setIncludeFontPadding(false);
        sep.setPadding(dp(10), dp(6), dp(10), dp(6));
        sep.setBackground(ui.solid(Color.rgb(235, 237, 241), 13, Color.TRANSPARENT, 0));
        LinearLayout.LayoutParams lp = wrapParams(dp(26));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dp(10);
        lp.bottomMargin = dp(12);
        sep.setLayoutParams(lp);
        return sep;
    }

    /**
     * Wrap-content width with a fixed pixel height supplied by the caller.
     */
    private static LinearLayout.LayoutParams wrapParams(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
    }

    /** 我的 Tab 设置项：微信式行，左图标 + 标题(14sp) + 值（可选）+ 右箭头。*/
    LinearLayout settingRow(String label, String value, View.OnClickListener click) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(58));
        row.setPadding(dp(18), dp(14), dp(16), dp(14));

        String icon = FriendsSurfaceUi.iconFor(label);
        if (!icon.isEmpty()) {
            View ic = FriendsIcons.createIcon(context, icon, false, dp(21));
            row.addView(ic, new LinearLayout.LayoutParams(dp(21), dp(21)));
        }
        // Labels containing either of the two destructive words are drawn in the accent colour
        // instead of ink.
        TextView t = ui.textSingleLine(label, (label.contains("清空") || label.contains("退出")) ? ACCENT : INK, 14, false);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (!icon.isEmpty()) tLp.leftMargin = dp(11);
        row.addView(t, tLp);
        if (value != null && !value.isEmpty()) {
            TextView v = ui.textSingleLine(value, SECONDARY, 12, false);
            // The value is capped at 36 percent of the screen width, for example 388 pixels on a
            // 1080-wide screen, so a long value cannot squeeze out the label.
            v.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.36f));
            v.setGravity(Gravity.END);
            row.addView(v);
        }
        if (click != null) {
            // Replaces the 22dp and 6dp params that chevronView set with a 22dp square and an 8dp
            // left margin.
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(dp(22), dp(22));
            cLp.leftMargin = dp(8);
            row.addView(chevronView(), cLp);
            ui.bindClick(row, click);
        }
        return row;
    }

    /**
     * Full-width params with a top margin. Inside, dp(dp) calls the method dp with the int
     * parameter of the same name; Java keeps method and variable names apart.
     */
    private LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(dp);
        return lp;
    }

    /**
     * Wrap-content params with only a left margin, the horizontal counterpart of topMargin.
     */
    private LinearLayout.LayoutParams leftMargin(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(dp);
        return lp;
    }

    /** 容纳底栏引用 */
    static final class ChatInputBar {
        /**
         * Final view references, plus three mutable flags that the listeners in buildChatInputBar
         * read and write together with the views' visibility. Changing a flag from outside does
         * not update any view.
         */
        final LinearLayout root;
        final EditText input;
        final TextView voiceHold;
        final FrameLayout modeToggle;
        final ImageView modeToggleIcon;
        final TextView modeToggleFallback;
        final TextView sendBtn;
        final FrameLayout emojiBtn;
        final ImageView emojiBtnIcon;
        final FrameLayout plusBtn;
        final LinearLayout emojiPanel;
        final LinearLayout attachPanel; // 微信式加号面板：相册/文件
        /**
         * Read by the send and hold handlers to decide whether to act, so it must match what
         * applyVoiceMode last applied.
         */
        boolean voiceMode;
        /**
         * Through the listeners in buildChatInputBar, at most one of emojiVisible and
         * attachVisible is true at a time.
         */
        boolean emojiVisible;
        boolean attachVisible;

        ChatInputBar(LinearLayout root, EditText input, TextView voiceHold, FrameLayout modeToggle,
                ImageView modeToggleIcon, TextView modeToggleFallback, TextView sendBtn, FrameLayout emojiBtn,
                ImageView emojiBtnIcon, FrameLayout plusBtn, LinearLayout emojiPanel, LinearLayout attachPanel) {
            this.root = root;
            this.input = input;
            this.voiceHold = voiceHold;
            this.modeToggle = modeToggle;
            this.modeToggleIcon = modeToggleIcon;
            this.modeToggleFallback = modeToggleFallback;
            this.sendBtn = sendBtn;
            this.emojiBtn = emojiBtn;
            this.emojiBtnIcon = emojiBtnIcon;
            this.plusBtn = plusBtn;
            this.emojiPanel = emojiPanel;
            this.attachPanel = attachPanel;
        }
    }

    /** 录音覆盖层句柄（计时 + 取消提示更新） */
    static final class VoiceRecordOverlay {
        /**
         * root is the full-area layer the caller shows and hides. updateVoiceRecordOverlay
         * rewrites the hint, timer, panel background and wave colour on each tick.
         */
        final FrameLayout root;
        final LinearLayout panel;
        final TextView hint;
        final TextView timer;
        final VoiceWaveView wave;

        VoiceRecordOverlay(FrameLayout root, LinearLayout panel, TextView hint, TextView timer, VoiceWaveView wave) {
            this.root = root;
            this.panel = panel;
            this.hint = hint;
            this.timer = timer;
            this.wave = wave;
        }
    }
}
