/*
 * Looks up drawables by resource name at runtime through Resources.getIdentifier. Keys holds the
 * names, and tabKey derives the selected-state name. iconView, bind, drawable and has all go
 * through resolve, which gives 0 when no drawable of that name exists in the app package, so a
 * missing asset hides or nulls the image and does not throw.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

/** 首页本地资源访问层：按资源名解析 drawable，集中图标、抽奖结果和 tab active 资源名映射。 */
final class HomeAssets {
  private HomeAssets() {}

  /**
   * Each value has to match a drawable file name; a renamed resource makes its lookup return 0
   * with no build error.
   */
  static final class Keys {
    static final String ICON_TASK = "home_icon_task",
        ICON_INVITE = "home_icon_invite",
        ICON_GAME = "home_icon_game",
        ICON_LEDGER = "home_icon_ledger",
        ICON_ACTIVITY = "home_icon_activity",
        ICON_CALENDAR = "home_icon_calendar",
        ICON_MESSAGE = "home_icon_message",
        ICON_GUIDE = "home_icon_guide",
        ICON_RULES = "home_icon_rules",
        ICON_HELP = "home_icon_help",
        ICON_SETTINGS = "home_icon_settings",
        ICON_WALLET = "home_icon_wallet",
        ICON_MALL = "home_icon_mall",
        ICON_EQUITY_MALL = "home_icon_equity_mall",
        BANNER_INVITE = "home_banner_invite",
        TAB_HOME = "tab_home",
        TAB_FRIENDS = "tab_friends",
        TAB_LOCAL_LIFE = "tab_local_life",
        TAB_MALL = "tab_mall",
        TAB_PROFILE = "tab_profile",
        LOTTERY_PHONE = "home_lottery_phone",
        LOTTERY_COIN = "home_lottery_coin",
        LOTTERY_COUPON = "home_lottery_coupon",
        LOTTERY_COUPON_100 = "home_lottery_coupon_100";
  }

  /**
   * tabKey("tab_home", true) gives "tab_home_active", and with false gives "tab_home".
   */
  static String tabKey(String key, boolean selected) {
    return selected ? key + "_active" : key;
  }

  static ImageView iconView(
      Context context, String key, int dp, NativeDesign design) {
    ImageView image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setAdjustViewBounds(true);
    bind(image, context, key);
    // The square size goes through design.dp and is set even when bind has already hidden the view
    // for a missing resource.
    image.setLayoutParams(new ViewGroup.LayoutParams(design.dp(dp), design.dp(dp)));
    return image;
  }

  /**
   * GONE, not INVISIBLE, so a missing icon takes no space in its parent.
   */
  static void bind(ImageView image, Context context, String key) {
    int id = resolve(context, key);
    if (id != 0) {
      image.setImageResource(id);
      image.setVisibility(android.view.View.VISIBLE);
    } else {
      image.setImageDrawable(null);
      image.setVisibility(android.view.View.GONE);
    }
  }

  static Drawable drawable(Context context, String key) {
    int id = resolve(context, key);
    // Returns null for an unknown name, so callers must handle a null drawable.
    return id == 0 ? null : context.getDrawable(id);
  }

  static boolean has(Context context, String key) {
    return resolve(context, key) != 0;
  }

  private static int resolve(Context context, String key) {
    return context.getResources().getIdentifier(
        key, "drawable", context.getPackageName());
  }
}
