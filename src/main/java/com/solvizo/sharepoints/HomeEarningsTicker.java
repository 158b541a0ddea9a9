/*
 * Shows a red pill with an icon, a two-line label and a clipped viewport that cycles through
 * recent earnings, sliding the next row up every 3.2 seconds. The constructor keeps at most 50
 * income entries that have a non-blank nickname and a positive amount, then shows the first one
 * from a shuffled bag, or a placeholder when none pass. rotate acts only while active. Attach and
 * visibility callbacks call resume or stop, and the ready flag keeps them idle until the
 * constructor has finished. shownCount reports how many rows have been displayed.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeEarningsTicker extends LinearLayout {
  private final NativeDesign ui;
  private final String base;
  /**
   * Filtered income items; their positions are what the bag holds.
   */
  private final List<JSONObject> entries = new ArrayList<>();
  /**
   * Shuffled, draining list of entry indices, refilled when empty, so every entry shows once per
   * cycle before any repeats.
   */
  private final List<Integer> bag = new ArrayList<>();
  private final FrameLayout viewport;
  /**
   * One stored Runnable instance, so removeCallbacks can cancel the pending post.
   */
  private final Runnable rotate = this::rotate;
  private boolean ready, active;
  /**
   * currentIndex stays -1 until the first row is chosen; shownCount is 1 after the constructor
   * when entries exist.
   */
  private int currentIndex = -1, shownCount;
  private View current, incoming;
  HomeEarningsTicker(Context context, NativeDesign ui, String base, JSONArray income) {
    super(context); this.ui = ui; this.base = base; setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
    setTag("home_earnings_ticker"); setPadding(ui.dp(10), ui.dp(4), ui.dp(11), ui.dp(4));
    setBackground(ui.gradient(12, new int[]{0xffd35b45,0xffab3434}, 0xffe8a08c, 1));
    ImageView icon = new ImageView(context); icon.setImageResource(R.drawable.ic_home_earnings); icon.setTag("home_earnings_icon");
    icon.setContentDescription("收益动态"); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(icon, new LayoutParams(ui.dp(30), ui.dp(30)));
    LinearLayout label = ui.vertical(); TextView topLine = ui.plainText("收益",0xffffe3b2,10,true); topLine.setSingleLine(true); topLine.setGravity(Gravity.CENTER); label.addView(topLine);
    TextView bottomLine = ui.plainText("动态",0xfffff1df,9,true); bottomLine.setSingleLine(true); bottomLine.setGravity(Gravity.CENTER); label.addView(bottomLine);
    // Label width follows the font scale but never drops below 23dp.
    LayoutParams labelParams = new LayoutParams(ui.dp(Math.max(23,23*context.getResources().getConfiguration().fontScale)),ViewGroup.LayoutParams.WRAP_CONTENT); labelParams.leftMargin=ui.dp(4); addView(label,labelParams);
    View divider = new View(context); divider.setBackgroundColor(0x55ffe5cb); LayoutParams dividerParams = new LayoutParams(ui.dp(1),ui.dp(21)); dividerParams.leftMargin=ui.dp(7); dividerParams.rightMargin=ui.dp(8); addView(divider,dividerParams);
    viewport = new FrameLayout(context); viewport.setClipChildren(true); viewport.setClipToPadding(true);
    // Viewport height grows with font scale: at 1.3 it is max(36, 39), so 39dp.
    int h = ui.dp(Math.max(36,30*context.getResources().getConfiguration().fontScale)); addView(viewport,new LayoutParams(0,h,1));
    // Unparseable amounts throw and are skipped, and "0.00" has signum 0 and is dropped. The limit
    // counts accepted items, not items read.
    if (income != null) for (int i=0;i<income.length()&&entries.size()<50;i++) { JSONObject item = income.optJSONObject(i); try { if (item!=null && !item.optString("nickname").trim().isEmpty() && new BigDecimal(item.optString("amount")).signum()>0) entries.add(item);} catch(Exception ignored){} }
    if (entries.isEmpty()) { LinearLayout empty=ui.vertical(); empty.setGravity(Gravity.CENTER_VERTICAL); TextView placeholder=ui.plainText("暂无收益动态",0xffffede7,13,false); empty.addView(placeholder); current=empty; }
    else { current = row(entries.get(currentIndex = nextIndex())); shownCount = 1; }
    viewport.addView(current,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    // No live region, so rotating rows are not announced by accessibility services.
    setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_NONE); ready=true;
  }
  private View row(JSONObject entry) {
    LinearLayout row=ui.horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
    NativeDesign.AvatarView avatar=new NativeDesign.AvatarView(getContext(),entry.optString("nickname")); avatar.bind(entry.optString("avatarUrl"),entry.optString("nickname"),base);
    avatar.setContentDescription(entry.optString("nickname")+"的头像"); row.addView(avatar,new LayoutParams(ui.dp(26),ui.dp(26)));
    LinearLayout text=ui.horizontal(); text.setPadding(ui.dp(7),0,ui.dp(5),0);
    TextView name=ui.plainText(entry.optString("nickname"),0xffffffff,12,true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END); text.addView(name,new LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    TextView suffix=ui.plainText("挣了",0xffffe3d5,10,false); suffix.setSingleLine(true); LayoutParams sp=new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); sp.leftMargin=ui.dp(4); text.addView(suffix,sp);
    row.addView(text,new LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    // "12.50" shows as "12.5" and "100.00" as "100", because toPlainString avoids the 1E+2 form
    // stripTrailingZeros produces.
    String amount=new BigDecimal(entry.optString("amount")).stripTrailingZeros().toPlainString();
    TextView value=ui.plainText(amount+"元",0xffffe4a9,17,true); value.setMaxLines(1); value.setEllipsize(TextUtils.TruncateAt.END); row.addView(value,new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    row.setContentDescription(entry.optString("nickname")+"挣了"+amount+"元"); return row;
  }
  private int nextIndex() {
    if (bag.isEmpty()) {
      for (int i=0;i<entries.size();i++) bag.add(i);
      Collections.shuffle(bag);
      // Stops a refill from repeating the row just shown. With currentIndex 2 and a shuffle of
      // [2,0,1], the bag becomes [0,2,1].
      if (bag.size()>1 && bag.get(0)==currentIndex) Collections.swap(bag,0,1);
    }
    return bag.remove(0);
  }
  /**
   * Clears any pending post first, so at most one rotation is queued; a single entry never
   * rotates.
   */
  private void schedule() { removeCallbacks(rotate); if (active&&entries.size()>1) postDelayed(rotate,3200); }
  private void rotate() {
    // When the ticker is off screen it only reschedules, without building a row or advancing the
    // bag.
    if (!active) return; if (!getGlobalVisibleRect(new Rect())) { schedule(); return; }
    int next=nextIndex(); incoming=row(entries.get(next)); viewport.addView(incoming,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    // Starts the new row one viewport height below, out of sight because the viewport clips.
    int h=viewport.getHeight(); incoming.setTranslationY(h);
    // A system animator duration scale of 0 means animations are off, so the swap happens at once.
    boolean animate = Settings.Global.getFloat(getContext().getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1)>0;
    // Checks active because stop may run while the slide is in progress.
    Runnable finish=()->{ if(!active) return; viewport.removeView(current); current=incoming; incoming=null; current.setTranslationY(0); currentIndex=next; shownCount++; schedule(); };
    if (!animate) { finish.run(); return; }
    current.animate().translationY(-h).setDuration(420).start(); incoming.animate().translationY(0).setDuration(420).withEndAction(finish).start();
  }
  /**
   * Resets current to rest and discards any half-shown incoming row, so the next rotate starts
   * from one child.
   */
  private void stop() { active=false; removeCallbacks(rotate); if(current!=null){current.animate().cancel();current.setTranslationY(0);} if(incoming!=null){incoming.animate().cancel();viewport.removeView(incoming);incoming=null;} }
  /**
   * Runs only when attached, window-visible and shown, so a hidden ticker never schedules.
   */
  private void resume() { if(ready&&isAttachedToWindow()&&getWindowVisibility()==VISIBLE&&isShown()){active=true;schedule();} }
  /**
   * Resume is posted to the next main-loop pass after attach, and stop runs before the parent's
   * detach handling.
   */
  @Override protected void onAttachedToWindow(){super.onAttachedToWindow();post(this::resume);} @Override protected void onDetachedFromWindow(){stop();super.onDetachedFromWindow();}
  @Override protected void onWindowVisibilityChanged(int v){super.onWindowVisibilityChanged(v);if(ready){if(v==VISIBLE)resume();else stop();}}
  @Override protected void onVisibilityChanged(View changed,int visibility){super.onVisibilityChanged(changed,visibility);if(ready){if(isShown())resume();else stop();}}
  int shownCount(){return shownCount;}
}
