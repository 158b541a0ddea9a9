/*
 * Maps icon names to drawable resources and builds the views that show them. createIcon looks a
 * name up through iconRes, which checks its own list and then falls back to tabIconRes. A result
 * of 0 means there is no drawable, and FriendsIconView draws the icon instead. A found drawable
 * becomes an ImageView whose look depends on its group: tab icons are dimmed by alpha, illustrated
 * icons keep their own colors, and the rest are tinted. createIconSlot wraps an icon in a square,
 * labelled frame, and prepareClickableSlot then makes that frame the single tap and focus target.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class FriendsIcons {

    /**
     * Icon sizes in dp for each place an icon appears; callers pass one as iconDp, and dp converts
     * it to pixels.
     */
    static final float NAV_DP = 20f;
    static final float TOP_ACTION_DP = 20f;
    static final float TAB_DP = 22f;
    static final float INPUT_DP = 22f;
    static final float LIST_DP = 26f;
    static final float SHEET_DP = 22f;

    private FriendsIcons() {
    }

    /**
     * Returns 0 for null or for any unknown name, since calling equals on a literal tolerates
     * null. Tab names such as "chat" resolve through the fallback, so this method accepts every
     * tab name too. Some names map to differently named drawables, e.g. "share" to the forward
     * drawable and "trash" to the clear drawable.
     */
    static int iconRes(String name) {
        if ("collection".equals(name)) {
            return R.drawable.ic_friends_collection;
        }
        if ("search".equals(name)) {
            return R.drawable.ic_friends_top_search;
        }
        if ("add".equals(name)) {
            return R.drawable.ic_friends_top_add;
        }
        if ("back".equals(name)) {
            return R.drawable.ic_friends_back;
        }
        if ("more".equals(name)) {
            return R.drawable.ic_friends_more;
        }
        if ("mic".equals(name)) {
            return R.drawable.ic_friends_mic;
        }
        if ("keyboard".equals(name)) {
            return R.drawable.ic_friends_keyboard;
        }
        if ("emoji".equals(name)) {
            return R.drawable.ic_friends_emoji;
        }
        if ("moments".equals(name)) {
            return R.drawable.ic_friends_moments;
        }
        if ("wish".equals(name)) {
            return R.drawable.ic_friends_wish;
        }
        if ("nearby".equals(name)) {
            return R.drawable.ic_friends_nearby;
        }
        if ("notify".equals(name)) {
            return R.drawable.ic_friends_notify;
        }
        if ("privacy".equals(name)) {
            return R.drawable.ic_friends_privacy;
        }
        if ("policy".equals(name)) {
            return R.drawable.ic_friends_policy;
        }
        if ("storage".equals(name)) {
            return R.drawable.ic_friends_storage;
        }
        if ("backup".equals(name)) {
            return R.drawable.ic_friends_backup;
        }
        if ("undo".equals(name)) {
            return R.drawable.ic_friends_undo;
        }
        if ("share".equals(name)) {
            return R.drawable.ic_friends_forward;
        }
        if ("pin".equals(name)) {
            return R.drawable.ic_friends_pin;
        }
        if ("trash".equals(name)) {
            return R.drawable.ic_friends_clear;
        }
        if ("delete".equals(name)) {
            return R.drawable.ic_friends_delete;
        }
        if ("phone".equals(name)) {
            return R.drawable.ic_friends_phone_add;
        }
        if ("user_add".equals(name)) {
            return R.drawable.ic_friends_user_add;
        }
        if ("group".equals(name)) {
            return R.drawable.ic_friends_group;
        }
        if ("chat_plus".equals(name)) {
            return R.drawable.ic_friends_chat_plus;
        }
        if ("attach_album".equals(name)) {
            return R.drawable.ic_friends_attach_album;
        }
        if ("attach_file".equals(name)) {
            return R.drawable.ic_friends_attach_file;
        }
        return tabIconRes(name);
    }

    /**
     * Only the four bottom-tab names resolve here; any other name yields 0, which callers read as
     * "no drawable".
     */
    static int tabIconRes(String name) {
        if ("chat".equals(name)) {
            return R.drawable.ic_friends_tab_chat;
        }
        if ("contacts".equals(name)) {
            return R.drawable.ic_friends_tab_contacts;
        }
        if ("discover".equals(name)) {
            return R.drawable.ic_friends_tab_discover;
        }
        if ("me".equals(name)) {
            return R.drawable.ic_friends_tab_me;
        }
        return 0;
    }

    /**
     * Also true for tab names, because iconRes delegates to tabIconRes.
     */
    static boolean hasVectorIcon(String name) {
        return iconRes(name) != 0;
    }

    static boolean hasTabVectorIcon(String name) {
        return tabIconRes(name) != 0;
    }

    /**
     * Converts dp to whole pixels using the display density and rounds the result, e.g. 22 dp at
     * density 1.5 gives 33 px, and 20 dp at density 2.0 gives 40 px.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Here the icon gets FrameLayout params, replacing any LinearLayout params createIcon set, so
     * it stays centered at iconDp. The slot itself gets square LinearLayout params only when
     * slotSizePx is above 0; otherwise the caller sizes it.
     */
    static FrameLayout createIconSlot(Context context, String name, boolean bold,
            int slotSizePx, float iconDp) {
        FrameLayout slot = new FrameLayout(context);
        slot.setContentDescription(accessibilityLabel(name));
        int iconPx = dp(context, iconDp);
        View icon = createIcon(context, name, bold, iconPx);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(iconPx, iconPx);
        iconLp.gravity = Gravity.CENTER;
        slot.addView(icon, iconLp);
        if (slotSizePx > 0) {
            slot.setLayoutParams(new LinearLayout.LayoutParams(slotSizePx, slotSizePx));
        }
        return slot;
    }

    /**
     * 槽位作为主点击目标：直接 setOnClickListener，禁用子视图独立点击。
     */
    static void prepareClickableSlot(FrameLayout slot, View.OnClickListener listener) {
        slot.setClickable(true);
        MotionKit.installPressSurface(slot);
        MotionKit.attachPress(slot, 0.97f);
        slot.setFocusable(true);
        slot.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Only the children present now are made inert, so call this after the icon is added; a
        // view added later can still take clicks and focus.
        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            child.setClickable(false);
            child.setFocusable(false);
            child.setFocusableInTouchMode(false);
        }
        // A null listener leaves any listener already set on the slot in place.
        if (listener != null) {
            slot.setOnClickListener(listener);
        }
    }

    /**
     * selected is passed as bold, which for tab names chooses full or dimmed alpha.
     */
    static View createTabIcon(Context context, String name, boolean selected, int sizePx) {
        return createIcon(context, name, selected, sizePx);
    }

    /**
     * Six names get fixed screen-reader labels; any other name is announced as its raw string,
     * e.g. "pin".
     */
    private static String accessibilityLabel(String name) {
        if ("back".equals(name)) return "返回";
        if ("more".equals(name)) return "聊天信息";
        if ("search".equals(name)) return "搜索";
        if ("add".equals(name)) return "添加";
        if ("emoji".equals(name)) return "表情";
        if ("chat_plus".equals(name)) return "附件";
        return name;
    }

    static View createIcon(Context context, String name, boolean bold, int sizePx) {
        int resId = iconRes(name);
        // This name has no drawable, so it falls back to the custom-drawn view, which receives the
        // name and the bold flag itself.
        if (resId == 0) {
            FriendsIconView legacy = new FriendsIconView(context, name, bold);
            if (sizePx > 0) {
                legacy.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
            }
            return legacy;
        }
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        // Tab drawables are not tinted; selection shows as alpha, 1 when bold and 0.72 otherwise.
        if (tabIconRes(name) != 0) {
            image.setAlpha(bold ? 1f : 0.72f);
        } else if (!isIllustrated(name)) {
            int tint = FriendsLightUi.iconColor(name);
            image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
        if (sizePx > 0) {
            image.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        }
        return image;
    }

    /**
     * Names whose drawables keep their own colors, so createIcon skips the tint for them. A name
     * that resolves but is not listed here, such as "undo" or "pin", is tinted.
     */
    private static boolean isIllustrated(String name) {
        return "collection".equals(name)
                || "search".equals(name)
                || "add".equals(name)
                || "mic".equals(name)
                || "keyboard".equals(name)
                || "emoji".equals(name)
                || "chat_plus".equals(name)
                || "moments".equals(name)
                || "wish".equals(name)
                || "nearby".equals(name)
                || "notify".equals(name)
                || "privacy".equals(name)
                || "policy".equals(name)
                || "storage".equals(name)
                || "backup".equals(name)
                || "phone".equals(name)
                || "user_add".equals(name)
                || "group".equals(name)
                || "attach_album".equals(name)
                || "attach_file".equals(name);
    }
}
