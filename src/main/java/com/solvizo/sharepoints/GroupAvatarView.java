/*
 * Builds a rounded tile that shows up to nine member avatars in a grid, or one default-avatar
 * image when fewer than three members are given. bind clears the children, bumps the bind counter
 * and runs layoutMembers now or after posted passes until the view is measured. layoutMembers
 * works out cell rectangles, and addCell adds each one as a margin-positioned child. loadImage
 * fetches each image on a shared three-thread pool, decodes it there and posts the bitmap back
 * through a main-looper Handler. A failed member image falls back to the default avatar path, and
 * relative paths are joined to the API base URL.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 群头像宫格。不足三人时使用默认头像单格，否则按人数排列成员头像。 */
public class GroupAvatarView extends FrameLayout {
  /**
   * Caps the members drawn; with 12 members only the first nine get cells.
   */
  private static final int MAX = 9;
  /**
   * Shared by every instance, so at most three downloads run at once across all tiles; the rest
   * queue.
   */
  private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private String boundApiBaseUrl = "";
  /** Counts binds, so a layout posted by an earlier bind does nothing. */
  private int bindCount;

  public GroupAvatarView(Context context) {
    super(context);
    setClipChildren(true);
    GradientDrawable background = new GradientDrawable();
    background.setColor(FriendsLightUi.PAGE_BG);
    background.setCornerRadius(dp(14));
    setBackground(background);
    setClipToOutline(true);
  }

  public void bind(JSONArray members, String apiBaseUrl) {
    removeAllViews();
    int bind = ++bindCount;
    // A null base becomes empty, which makes resolveAssetUrl return "" for relative paths, so
    // loadImage then skips them.
    boundApiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl;
    int count = members == null ? 0 : Math.min(members.length(), MAX);
    // Null, empty, one-member and two-member lists all take the single default cell.
    if (count < 3) {
      addFallbackCell();
      return;
    }
    // Keeps the gap at least one pixel even where the density rounds one dp to zero.
    int gap = Math.max(1, dp(1));
    // Cell sizes come from the view's measured size. If the view is still 0×0, the layout waits
    // one posted pass, then at most one more; after that, layoutMembers draws nothing. A later
    // bind makes a posted layout do nothing.
    Runnable layout = () -> { if (bind == bindCount) layoutMembers(members, count, gap, apiBaseUrl); };
    if (getWidth() > 0 && getHeight() > 0) {
      layout.run();
    } else {
      post(
          () -> {
            if (getWidth() > 0 && getHeight() > 0) layout.run();
            else post(layout);
          });
    }
  }

  private void addFallbackCell() {
    ImageView image = new ImageView(getContext());
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setBackgroundColor(Color.rgb(220, 228, 240));
    addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Relies on boundApiBaseUrl having been set by bind just before this call.
    loadImage(image, "/assets/avatars/avatar-default.jpg", boundApiBaseUrl);
  }

  private void layoutMembers(JSONArray members, int count, int gap, String apiBaseUrl) {
    // Clears again, so a repeated layout never stacks cells.
    removeAllViews();
    int width = getWidth();
    int height = getHeight();
    if (width <= 0 || height <= 0) return;
    if (count == 1) {
      addCell(members.optJSONObject(0), 0, 0, width, height, apiBaseUrl);
      return;
    }
    if (count == 2) {
      int w = (width - gap) / 2;
      addCell(members.optJSONObject(0), 0, 0, w, height, apiBaseUrl);
      addCell(members.optJSONObject(1), w + gap, 0, width - w - gap, height, apiBaseUrl);
      return;
    }
    if (count == 3) {
      // Left cell spans the full height and the right column is split in two. With width 100 and
      // gap 1, halfW is 49, so the right cells start at 50 and are 50 wide, taking the odd pixel.
      int halfW = (width - gap) / 2;
      int halfH = (height - gap) / 2;
      addCell(members.optJSONObject(0), 0, 0, halfW, height, apiBaseUrl);
      addCell(members.optJSONObject(1), halfW + gap, 0, width - halfW - gap, halfH, apiBaseUrl);
      addCell(
          members.optJSONObject(2),
          halfW + gap,
          halfH + gap,
          width - halfW - gap,
          height - halfH - gap,
          apiBaseUrl);
      return;
    }
    if (count == 4) {
      // All four cells are halfW by halfH. With width 100 and gap 1 they cover 0–48 and 50–98, and
      // pixel 99 shows the tile background.
      int halfW = (width - gap) / 2;
      int halfH = (height - gap) / 2;
      addCell(members.optJSONObject(0), 0, 0, halfW, halfH, apiBaseUrl);
      addCell(members.optJSONObject(1), halfW + gap, 0, halfW, halfH, apiBaseUrl);
      addCell(members.optJSONObject(2), 0, halfH + gap, halfW, halfH, apiBaseUrl);
      addCell(members.optJSONObject(3), halfW + gap, halfH + gap, halfW, halfH, apiBaseUrl);
      return;
    }
    // Rounds count/3 up: 5 or 6 members give 2 rows, 7 to 9 give 3.
    int rows = (count + 2) / 3;
    // Three columns share two gaps, so width 100 and gap 1 give cells 32 wide.
    int cellWidth = (width - gap * 2) / 3;
    int cellHeight = (height - gap * (rows - 1)) / rows;
    for (int i = 0; i < count; i++) {
      int row = i / 3;
      int col = i % 3;
      int left = col * (cellWidth + gap);
      int top = row * (cellHeight + gap);
      // A last row with one or two cells is centred. For 5 members at width 100, usedWidth is
      // 2*32+1=65, startLeft is 17, and the cells sit at 17 and 50.
      if (row == rows - 1) {
        int cellsInRow = count - row * 3;
        if (cellsInRow > 0 && cellsInRow < 3) {
          int usedWidth = cellsInRow * cellWidth + (cellsInRow - 1) * gap;
          int startLeft = (width - usedWidth) / 2;
          left = startLeft + (i - row * 3) * (cellWidth + gap);
        }
      }
      addCell(members.optJSONObject(i), left, top, cellWidth, cellHeight, apiBaseUrl);
    }
  }

  private void addCell(
      JSONObject member, int left, int top, int width, int height, String apiBaseUrl) {
    // Skips cells that come out zero or negative in a very small view.
    if (width <= 0 || height <= 0) return;
    String avatarUrl = member == null ? "" : member.optString("avatar", "");
    // org.json's optString turns a JSON null into the text "null", so that is treated like a
    // missing avatar and gets the default path.
    if ("null".equalsIgnoreCase(avatarUrl)) avatarUrl = "";
    FrameLayout cell = new FrameLayout(getContext());
    cell.setClipChildren(true);
    ImageView image = new ImageView(getContext());
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setBackgroundColor(Color.rgb(220, 228, 240));
    cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(width, height);
    cellParams.leftMargin = left;
    cellParams.topMargin = top;
    addView(cell, cellParams);
    loadImage(image, avatarUrl.isEmpty() ? "/assets/avatars/avatar-default.jpg" : avatarUrl, apiBaseUrl);
  }

  private void loadImage(ImageView image, String avatarUrl, String apiBaseUrl) {
    // When the preference blocks image loading, each cell keeps its grey background.
    if (!UiPreferences.allowImageLoad(getContext())) return;
    String url = resolveAssetUrl(avatarUrl, apiBaseUrl);
    if (url.isEmpty()) return;
    EXECUTOR.execute(
        () -> {
          Bitmap bitmap = loadBitmap(url);
          if (bitmap != null) {
            MAIN.post(() -> image.setImageBitmap(bitmap));
            return;
          }
          // Retries with the default only when the failed path was not already the default, so the
          // same failing request is not made twice.
          if (!avatarUrl.contains("avatar-default")) {
            String fallback = resolveAssetUrl("/assets/avatars/avatar-default.jpg", apiBaseUrl);
            Bitmap fallbackBitmap = fallback.isEmpty() ? null : loadBitmap(fallback);
            if (fallbackBitmap != null) MAIN.post(() -> image.setImageBitmap(fallbackBitmap));
          }
        });
  }

  /**
   * Absolute http(s) values pass through unchanged, and relative values need a base. The base
   * loses one trailing slash so that "B/" plus "/assets/a.jpg" and "B" plus "assets/a.jpg" both
   * give "B/assets/a.jpg".
   */
  private static String resolveAssetUrl(String value, String apiBaseUrl) {
    if (value == null || value.isEmpty()) return "";
    if (value.startsWith("http://") || value.startsWith("https://")) return value;
    if (apiBaseUrl == null || apiBaseUrl.isEmpty()) return "";
    String base = apiBaseUrl.endsWith("/") ? apiBaseUrl.substring(0, apiBaseUrl.length() - 1) : apiBaseUrl;
    return value.startsWith("/") ? base + value : base + "/" + value;
  }

  /**
   * Blocking network call, so it runs on EXECUTOR. Any exception, including a bad URL, a timeout
   * or an HTTP error, yields null, as does a stream BitmapFactory cannot decode. The connection is
   * always disconnected in finally.
   */
  static Bitmap loadBitmap(String value) {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(value);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(12000);
      connection.connect();
      return BitmapFactory.decodeStream(connection.getInputStream());
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Converts dp to pixels with the screen density, rounded to the nearest pixel.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
