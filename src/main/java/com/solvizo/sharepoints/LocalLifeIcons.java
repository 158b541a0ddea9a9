/*
 * Maps category and game keys to drawable resources and builds a framed, centered icon view for a
 * key. iconRes turns a key into a resource id, dp converts density-independent sizes to pixels,
 * and iconSlot uses both to place a square image inside a new FrameLayout. iconSlot also scans
 * LocalLifeCatalog.CATS for an entry whose key matches. Keys are plain strings, and the constants
 * below are the ones callers can share.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class LocalLifeIcons {
    static final float GRID_DP = 44f;
    static final String FOOD = "food";

    static final String HOTEL = "hotel";
    static final String TRAVEL = "travel";
    static final String MASSAGE = "massage";

    static final String KTV = "ktv";
    static final String BAR = "bar";

    static final String KIDS = "kids";

    static final String BEAUTY = "beauty";
    static final String DENTAL = "dental";
    static final String ELDER = "elder";
    static final String HOUSEKEEPING = "housekeeping";

    static final String REPAIR = "repair";
    static final String RECYCLE = "recycle";

    static final String PET = "pet";
    static final String LOCK = "lock";
    static final String OUTDOOR = "outdoor";

    static final String FLOWER = "flower";

    static final String ENTERTAINMENT = "entertainment";
    static final String DATING = "dating";

    private LocalLifeIcons() {}

    /**
     * Compares the key against each known key in sequence and returns the first match. Several
     * game keys share a drawable: "under" and "raid" both give ic_game_raid, and "sketch" and
     * "pin" both give ic_game_pin. A null or unknown key matches nothing, because each test is
     * written as literal.equals(key), so it falls through to the entertainment drawable and
     * callers always get a resource id.
     */
    static int iconRes(String key) {
        if ("all".equals(key)) return R.drawable.ic_local_filled_all;
        if (LocalLifeIcons.RECYCLE.equals(key)) return R.drawable.ic_local_filled_recycle;
        if (FOOD.equals(key)) return R.drawable.ic_local_filled_food;
        if (ENTERTAINMENT.equals(key)) return R.drawable.ic_local_filled_entertainment;
        if (LocalLifeIcons.HOTEL.equals(key)) return R.drawable.ic_local_filled_hotel;
        if (LocalLifeIcons.MASSAGE.equals(key)) return R.drawable.ic_local_filled_massage;
        if (LocalLifeIcons.KTV.equals(key)) return R.drawable.ic_local_filled_ktv;
        if (LocalLifeIcons.BAR.equals(key)) return R.drawable.ic_local_filled_bar;
        if (FLOWER.equals(key)) return R.drawable.ic_local_filled_flower;
        if (LocalLifeIcons.KIDS.equals(key)) return R.drawable.ic_local_filled_kids;
        if (LocalLifeIcons.DENTAL.equals(key)) return R.drawable.ic_local_filled_dental;
        if (LocalLifeIcons.REPAIR.equals(key)) return R.drawable.ic_local_filled_repair;
        if (LocalLifeIcons.PET.equals(key)) return R.drawable.ic_local_filled_pet;
        if (LocalLifeIcons.LOCK.equals(key)) return R.drawable.ic_local_filled_lock;
        if (LocalLifeIcons.OUTDOOR.equals(key)) return R.drawable.ic_local_filled_outdoor;
        if (LocalLifeIcons.BEAUTY.equals(key)) return R.drawable.ic_local_filled_beauty;
        if (LocalLifeIcons.DATING.equals(key)) return R.drawable.ic_local_filled_dating;
        // RENT, BATH and RIDE are declared after this method, which is legal because Java's
        // forward-reference restriction only applies inside field initializers.
        if (LocalLifeIcons.RENT.equals(key)) return R.drawable.ic_local_filled_rent;
        if (LocalLifeIcons.BATH.equals(key)) return R.drawable.ic_local_filled_bath;
        if (LocalLifeIcons.TRAVEL.equals(key)) return R.drawable.ic_local_filled_travel;
        if (LocalLifeIcons.RIDE.equals(key)) return R.drawable.ic_local_filled_ride;
        if (LocalLifeIcons.ELDER.equals(key)) return R.drawable.ic_local_filled_elder;
        if (LocalLifeIcons.HOUSEKEEPING.equals(key)) return R.drawable.ic_local_filled_housekeeping;
        // The game keys below are written as literals and have no matching constants in this
        // class.
        if ("under".equals(key)) return R.drawable.ic_game_raid;
        if ("radius".equals(key)) return R.drawable.ic_game_rush;
        if ("racer".equals(key)) return R.drawable.ic_game_duel;
        if ("sketch".equals(key)) return R.drawable.ic_game_pin;
        if ("raid".equals(key)) return R.drawable.ic_game_raid;
        if ("rush".equals(key)) return R.drawable.ic_game_rush;
        if ("duel".equals(key)) return R.drawable.ic_game_duel;
        if ("orbit".equals(key)) return R.drawable.ic_game_orbit;
        if ("hoop".equals(key)) return R.drawable.ic_game_hoop;
        if ("pin".equals(key)) return R.drawable.ic_game_pin;
        if ("helix".equals(key)) return R.drawable.ic_game_helix;
        if ("stack".equals(key)) return R.drawable.ic_game_stack;
        if ("tunnel".equals(key)) return R.drawable.ic_game_tunnel;
        if ("dash".equals(key)) return R.drawable.ic_game_dash;
        // The fallback is the same drawable as ENTERTAINMENT, so an unknown key and
        // "entertainment" look identical.
        return R.drawable.ic_local_filled_entertainment;
    }

    static final String RENT = "rent";
    static final String BATH = "bath";
    static final String RIDE = "ride";

    /**
     * Converts dp to pixels using the display density and rounds to the nearest whole pixel. For
     * example, 44 dp gives 88 px at density 2.0 and 66 px at density 1.5.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value, context.getResources().getDisplayMetrics()));
    }

    /**
     * The image is a sizeDp square centered by Gravity.CENTER. The frame gets no layout params
     * here, so its own size comes from whatever params the caller uses when adding it.
     */
    static FrameLayout iconSlot(Context context, String key, float sizeDp) {
        FrameLayout frame = new FrameLayout(context);
        int size = dp(context, sizeDp);
        int tint = 0;
        for (LocalLifeCatalog.Cat category : LocalLifeCatalog.CATS) {
            if (category.key.equals(key)) {
                tint = category.color;
                break;
            }
        }

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes(key));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Screen readers skip this image, so any spoken label has to come from the surrounding
        // view.
        icon.setImportantForAccessibility(
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return frame;
    }
}
