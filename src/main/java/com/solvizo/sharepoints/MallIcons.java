/*
 * Maps string icon keys to drawable resources and wraps them in square, centered image views. A
 * further helper stacks such an icon above a small label to make a clickable shortcut item.
 * Callers pass one of the key constants, and a key the lookup does not know yields an empty slot
 * instead of an error.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MallIcons {
    /**
     * Icon edge in dp that quickItem uses inside its 40 dp box.
     */
    static final float QUICK_DP = 22f;
    static final float TOOL_DP = 20f;

    static final String CATEGORY = "category";
    static final String MESSAGE = "message";
    static final String CART = "cart";
    static final String USER = "user";
    static final String SEARCH = "search";
    static final String QR = "qr";
    static final String GROUP = "group";
    static final String ORDERS = "mine-orders";
    static final String ADDRESS = "mine-address";
    static final String PRIVACY = "mine-privacy";
    static final String STORE = "mine-store";
    static final String CONVERSATION = "mine-conversation";
    static final String SUPPORT = "mine-support";

    private MallIcons() {
    }

    /**
     * True for the six keys whose value starts with the mine- prefix.
     */
    static boolean isMineColorIcon(String icon) {
        return ORDERS.equals(icon)
                || ADDRESS.equals(icon)
                || SUPPORT.equals(icon)
                || CONVERSATION.equals(icon)
                || STORE.equals(icon)
                || PRIVACY.equals(icon);
    }

    /**
     * True for the four bottom navigation keys.
     */
    static boolean isBottomColorIcon(String key) {
        return CATEGORY.equals(key) || MESSAGE.equals(key) || CART.equals(key) || USER.equals(key);
    }

    static FrameLayout bottomIconSlot(Context context, String key) {
        // Any key that is not category, message or cart, including user and null, falls back to
        // the mine drawable, drawn at 30 dp.
        return iconSlotRes(context, CATEGORY.equals(key) ? R.drawable.ic_mall_nav_category
                : MESSAGE.equals(key) ? R.drawable.ic_mall_nav_message
                : CART.equals(key) ? R.drawable.ic_mall_nav_cart
                : R.drawable.ic_mall_nav_mine, 30f);
    }

    /**
     * Each check calls equals on a constant, so a null key reaches the final return 0 without an
     * exception, the same as any unknown key.
     */
    static int iconRes(String icon) {
        if (ORDERS.equals(icon)) {
            return R.drawable.ic_commerce_orders;
        }
        if (ADDRESS.equals(icon)) {
            return R.drawable.ic_commerce_address;
        }
        if (SUPPORT.equals(icon)) {
            return R.drawable.ic_commerce_support;
        }
        if (CONVERSATION.equals(icon)) {
            return R.drawable.ic_commerce_conversation;
        }
        if (STORE.equals(icon)) {
            return R.drawable.ic_commerce_store;
        }
        if (PRIVACY.equals(icon)) {
            return R.drawable.ic_commerce_privacy;
        }
        if (SEARCH.equals(icon)) {
            return R.drawable.ic_mall_search;
        }
        if (QR.equals(icon)) {
            return R.drawable.ic_mall_qr;
        }
        if (CART.equals(icon)) {
            return R.drawable.ic_mall_cart;
        }
        if (CATEGORY.equals(icon)) {
            return R.drawable.ic_mall_category;
        }
        if (MESSAGE.equals(icon)) {
            return R.drawable.ic_mall_message;
        }
        if (USER.equals(icon)) {
            return R.drawable.ic_mall_user;
        }
        if (GROUP.equals(icon)) {
            return R.drawable.ic_mall_group;
        }
        return 0;
    }

    static FrameLayout iconSlot(Context context, String icon, float dp) {
        int resId = iconRes(icon);
        // 0 means no drawable; the empty FrameLayout still fills the caller's slot, so the layout
        // keeps its spacing.
        return resId != 0 ? iconSlotRes(context, resId, dp) : new FrameLayout(context);
    }

    /**
     * Only the image is sized, to a square of dp centered in the slot; the slot's own size comes
     * from the layout params the caller adds it with.
     */
    static FrameLayout iconSlotRes(Context context, int resId, float dp) {
        FrameLayout slot = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int sizePx = dp(context, dp);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(sizePx, sizePx);
        imageParams.gravity = Gravity.CENTER;
        slot.addView(image, imageParams);
        return slot;
    }

    static int dp(Context context, float value) {
        // Converts dp to whole pixels for the current display density, rounding to nearest: 22 dp
        // is 44 px at density 2.0 and 33 px at density 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    static View quickItem(Context context, NativeDesign design, String icon, String label, View.OnClickListener listener) {
        LinearLayout item = design.vertical();
        item.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout imageWrap = iconSlot(context, icon, QUICK_DP);
        // A 40 dp tap area around the 22 dp icon.
        int wrapPx = dp(context, 40f);
        item.addView(imageWrap, new LinearLayout.LayoutParams(wrapPx, wrapPx));

        TextView title = design.text(label, AppTheme.MUTED, 10f, false);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gap between the icon box and the label.
        titleParams.topMargin = dp(context, 4f);
        item.addView(title, titleParams);
        item.setOnClickListener(listener);
        return item;
    }
}
