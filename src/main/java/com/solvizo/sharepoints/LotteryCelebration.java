/*
 * Builds and shows a modal dialog for one lottery draw result read from a JSONObject: a header,
 * burst art behind a prize icon or trophy, a title, a prize line, a status note, an optional
 * newcomer bonus panel, the detail text and the actions. show skips draws whose key it has already
 * shown. It closes any current dialog, builds the view tree, and stores the new dialog and its
 * animator in fields that close and the dismiss listener clear. The primary button dismisses the
 * dialog and then runs either the records or the wallet callback passed to the constructor. Burst
 * paints the glow, confetti and ring from a phase value that the animator writes on every frame.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/** Modal dialog celebrating a lottery draw result. */
final class LotteryCelebration {
  /**
   * Keys of draws already shown, kept in insertion order so that eviction in show drops the oldest
   * key first.
   */
  private final Set<String> shown = new LinkedHashSet<>();
  private final Activity activity;
  private final Runnable records;
  private final Runnable wallet;
  /**
   * The current dialog and its animator; each is null when nothing is on screen or when motion is
   * reduced.
   */
  private Dialog dialog;
  private ValueAnimator motion;

  LotteryCelebration(Activity activity, Runnable records, Runnable wallet) {
    this.activity = activity;
    this.records = records;
    this.wallet = wallet;
  }

  boolean showing() {
    return dialog != null && dialog.isShowing();
  }

  /**
   * The animator is cancelled before the dismiss. Both fields are nulled so that showing reports
   * false, and the dismiss listener's identity check stops it from touching whatever show assigns
   * next.
   */
  void close() {
    if (motion != null) {
      motion.cancel();
      motion = null;
    }
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  /**
   * Rounds dp to pixels, so at density 2.5 dp(18) gives 45.
   */
  private int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Centred label builder; it drops font padding so that the margins from gap set the vertical
   * spacing.
   */
  private TextView text(String value, float size, int color, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setIncludeFontPadding(false);
    view.setLineSpacing(dp(2), 1f);
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    return view;
  }

  /**
   * Full-width, wrap-content params whose top margin is given in dp.
   */
  private LinearLayout.LayoutParams gap(int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    return params;
  }

  @SuppressWarnings("deprecation")
  void show(JSONObject draw, String detail, String origin) {
    // Does nothing while the activity is finishing or destroyed, because a dialog needs a live
    // window to attach to.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    // optString returns an empty string for a missing name, so the key falls back from drawNo to
    // id and then to the whole JSON text.
    String key = draw.optString("drawNo", draw.optString("id"));
    if (key.isEmpty()) key = draw.toString();
    // Set.add returns false for a duplicate, so a draw shows at most once while its key stays in
    // the set.
    if (!shown.add(key)) return;
    // Keep only the most recent draw keys.
    while (shown.size() > 48) {
      String first = shown.iterator().next();
      shown.remove(first);
    }
    close();
    boolean winner = draw.optBoolean("winner");
    boolean newcomerWin = draw.optBoolean("newcomerRewarded");
    boolean bonusPending = "PENDING".equals(draw.optString("newcomerBonusStatus"));
    // Uses rewardType when present. Otherwise it is COUPON when refundedCoupon is positive. A
    // missing refundedCoupon reads as NaN, which fails the > 0.0 test and gives an empty string.
    String reward = draw.optString("rewardType", draw.optDouble("refundedCoupon") > 0.0 ? "COUPON" : "");
    boolean physical = "PHYSICAL".equals(reward) || "WAIT_ADDRESS".equals(draw.optString("fulfillmentStatus"));
    NativeDesign design = new NativeDesign(activity);
    Dialog dialog = new Dialog(activity);
    this.dialog = dialog;
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(false);

    LinearLayout shell = design.vertical();
    shell.setPadding(dp(8), dp(8), dp(8), dp(8));
    LinearLayout card = design.vertical();
    card.setTag("lottery_result_card");
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(22), dp(18), dp(22), dp(20));
    card.setBackground(design.gradient(28, new int[]{0xFFFFF1CF, 0xFFFFFAEF, 0xFFFFFFFF}, 0xFFFFDE97, 1));

    LinearLayout body = design.vertical();
    body.setGravity(Gravity.CENTER_HORIZONTAL);
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Leaves room for the card chrome and the close button. For example, 2000px tall at density
    // 2.5 gives 2000 - 655 - 40 = 1305, and the cap never drops below 96dp.
    int float16 = Math.round(16 * metrics.scaledDensity);
    int maxResultHeight = Math.max(
        dp(96), metrics.heightPixels - dp(262) - float16);
    // Caps the scrollable result body so the card and close button fit on screen.
    ScrollView resultScroll = new ScrollView(activity) {
      @Override
      protected void onMeasure(int width, int height) {
        // Takes the smaller of the cap and any bounded parent size. AT_MOST lets short content
        // stay short: with the parent at 1000 and the cap at 1305, the limit is 1000.
        int limit = maxResultHeight;
        if (MeasureSpec.getMode(height) != MeasureSpec.UNSPECIFIED) {
          limit = Math.min(limit, MeasureSpec.getSize(height));
        }
        super.onMeasure(width, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
      }
    };
    resultScroll.setVerticalScrollBarEnabled(false);
    resultScroll.setHorizontalScrollBarEnabled(false);
    resultScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    resultScroll.addView(body);
    card.addView(resultScroll);
    shell.addView(card);

    body.addView(text(
        winner ? "LUCKY MOMENT  ·  你的幸运时刻" :
        (newcomerWin ? "WELCOME GIFT  ·  新人礼遇" : "本次结果已揭晓"),
        10, 0xFFAC752D, true));

    // Burst backdrop behind the prize icon or trophy.
    FrameLayout artArea = new FrameLayout(activity);
    Burst burst = new Burst(activity, winner);
    artArea.addView(burst, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    String iconUrl = draw.optString("prizeIconUrl");
    // A winner with an icon URL gets the loaded image; everyone else gets the trophy.
    if (winner && !iconUrl.isEmpty()) {
      NativeDesign.ProductImageView image = new NativeDesign.ProductImageView(
          activity, draw.optString("prizeName"));
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // A path that starts with a slash is joined to origin after one trailing slash is stripped,
      // so the result never has a doubled slash.
      if (iconUrl.startsWith("/")) iconUrl = origin.replaceAll("/$", "") + iconUrl;
      image.load(iconUrl);
      artArea.addView(image, new FrameLayout.LayoutParams(dp(92), dp(92), Gravity.CENTER));
    } else {
      artArea.addView(new LotteryWinnerTicker.Trophy(activity),
          new FrameLayout.LayoutParams(dp(74), dp(74), Gravity.CENTER));
    }
    body.addView(artArea, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(142)));

    String title = winner ? (physical ? "大奖降临，恭喜你！" : "恭喜中奖！") :
        (newcomerWin ? "新人礼已为你送达" : "感谢参与");
    TextView titleView = text(title, 25, 0xFF69351B, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) titleView.setAccessibilityHeading(true);
    body.addView(titleView);

    // The amount falls back from rewardAmount to refundedCoupon and then to "0".
    String amount = draw.optString("rewardAmount", draw.optString("refundedCoupon", "0"));
    String prize = draw.optString("prizeName");
    if (prize.isEmpty()) {
      prize = winner ? (physical ? "实物好礼" : "幸运奖励") : "本次未中奖";
    }
    // Money-type rewards replace the prize name. COUPON with "5.00" becomes "¥5 优惠券", and POINTS
    // with "120.50" becomes "120.5 积分" without the yuan sign.
    if (winner && Arrays.asList("CASH", "COUPON", "POINTS", "RESTRICTED_POINTS").contains(reward)) {
      String money = "¥" + money(amount);
      prize = "COUPON".equals(reward)
          ? money + " 优惠券"
          : "CASH".equals(reward) ? money + " 现金" : money(amount) + " 积分";
    }
    TextView prizeView = text(prize, 30, 0xFFC34A22, true);
    prizeView.setTag("lottery_result_prize");
    prizeView.setMaxLines(2);
    body.addView(prizeView, gap(12));

    // physical is tested before winner, so the address prompt appears even without the winner
    // flag.
    body.addView(text(
        physical ? "中奖已锁定 · 请填写收货地址" :
        (winner ? ("COUPON".equals(reward) ? "优惠券已发放 · 使用门槛以券详情为准"
                                           : "奖励已入账 · 可在抽奖记录核对")
                : "参与记录已保存"),
        11, 0xFF9F7546, false), gap(10));

    // The newcomer panel states the bonus amount, marked as pending or granted, with matching
    // usage notes.
    if (newcomerWin) {
      LinearLayout bonus = design.vertical();
      bonus.setPadding(dp(12), dp(12), dp(12), dp(12));
      bonus.setBackground(design.solid(0xFFFFF0D9, 14, 0xFFFFE0AD, 1));
      bonus.addView(text("新人专享 · ¥" + money(draw.optString("newcomerBonusAmount", "0"))
          + (bonusPending ? " 待结算" : " 赠额"), 16, 0xFF9F5121, true));
      bonus.addView(text(bonusPending
          ? "赠额暂不可购物、转账或提现\n本人消费与直邀消费达标后解锁"
          : "赠额状态及提现条件请在钱包查看",
          11, 0xFF99704E, false), gap(6));
      body.addView(bonus, gap(15));
    }

    TextView detailView = text(detail, 12, 0xFF8C6F58, false);
    detailView.setTag("lottery_result_detail");
    body.addView(detailView, gap(13));

    Button primary = design.primary(physical ? "填写收货地址" :
        (newcomerWin ? "查看赠额解锁进度" : "查看我的奖品"));
    primary.setTag("lottery_result_action");
    // Dismisses first, then runs wallet only for a newcomer win that is not physical; every other
    // case opens records.
    primary.setOnClickListener(v -> {
      dialog.dismiss();
      if (physical || !newcomerWin) records.run(); else wallet.run();
    });
    LinearLayout.LayoutParams primaryParams = gap(18);
    primaryParams.height = dp(48);
    card.addView(primary, primaryParams);
    TextView quiet = text("收下这份幸运", 12, 0xFFA27B54, true);
    quiet.setPadding(0, dp(12), 0, dp(10));
    quiet.setOnClickListener(v -> dialog.dismiss());
    card.addView(quiet);

    TextView close = text("×", 27, 0xFFFFFFFF, false);
    close.setContentDescription("关闭中奖弹窗");
    close.setOnClickListener(v -> dialog.dismiss());
    LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(48), dp(48));
    closeParams.gravity = Gravity.CENTER;
    closeParams.topMargin = dp(8);
    shell.addView(close, closeParams);
    dialog.setContentView(shell);

    // A transparent window background lets the rounded card show, and the background is dimmed to
    // 70%.
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams params = window.getAttributes();
      params.dimAmount = 0.70f;
      params.gravity = Gravity.CENTER;
      window.setAttributes(params);
    }
    // The guard matters because an older dialog's dismiss callback can arrive after a newer dialog
    // and its animator have been assigned.
    dialog.setOnDismissListener(done -> {
      if (this.dialog == done && motion != null) {
        motion.cancel();
        motion = null;
      }
      // Clears the field only if it still refers to the dialog being dismissed.
      if (this.dialog == done) this.dialog = null;
    });
    dialog.show();
    // The width is set after show. It is the screen width less 24dp, capped at 390dp, so 1080px at
    // density 2.5 gives min(1020, 975) = 975.
    if (window != null) {
      window.setLayout(Math.min(metrics.widthPixels - dp(24), dp(390)),
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Pops the card in over 550ms while a 2.7-second animator drives the burst phase from 0 to 1.
    if (!MotionKit.reduced(activity)) {
      card.setScaleX(0.88f);
      card.setScaleY(0.88f);
      card.setAlpha(0f);
      card.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(550)
          .setInterpolator(MotionKit.EASE_OUT_BACK).start();
      motion = ValueAnimator.ofFloat(0f, 1f);
      motion.setDuration(2700);
      motion.addUpdateListener(animator -> {
        burst.phase = (Float) animator.getAnimatedValue();
        burst.invalidate();
        // The prize line swells to 1.055 at phase 0.25, returns to 1 at phase 0.5 and stays there.
        float pulse = 1f + 0.055f * (float) Math.sin(
            Math.PI * Math.min(1f, burst.phase * 2f));
        prizeView.setScaleX(pulse);
        prizeView.setScaleY(pulse);
      });
      motion.start();
    } else {
      // With reduced motion the burst is drawn at its final frame and nothing animates.
      burst.phase = 1f;
    }
    MotionKit.haptic(primary);
    titleView.announceForAccessibility(titleView.getText() + "，" + prizeView.getText());
  }

  /**
   * Normalises decimal text, so "10.00" becomes "10" and "1E+3" becomes "1000". Text that does not
   * parse is returned unchanged.
   */
  private static String money(String raw) {
    try { return new BigDecimal(raw).stripTrailingZeros().toPlainString(); }
    catch (Exception ignored) { return raw; }
  }

  /**
   * Decorative backdrop hidden from accessibility services. It is drawn in a 260 by 150 design
   * space that is centred and scaled to the view.
   */
  static final class Burst extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean winner;
    /**
     * Runs from 0 to 1 as written by the animator. The default of 1 paints the settled end state.
     */
    float phase = 1f;

    Burst(Activity activity, boolean winner) {
      super(activity);
      this.winner = winner;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Uniform fit of the design box, so a 390 by 213 view gives min(1.5, 1.42) = 1.42.
      float zoom = Math.min(getWidth() / 260f, getHeight() / 150f);
      canvas.save();
      canvas.translate(getWidth() / 2f, getHeight() / 2f);
      canvas.scale(zoom, zoom);
      // Full alpha first, since the ring below leaves its own on the paint for the next frame.
      paint.setAlpha(255);
      paint.setShader(new RadialGradient(0, 0, 90,
          new int[]{0xFFFFE3A4, 0x00FFD57A}, null, Shader.TileMode.CLAMP));
      canvas.drawCircle(0, 0, 90, paint);
      paint.setShader(null);
      // Particles finish travelling at half the run. Their alpha holds until phase 0.55 and then
      // fades linearly, so phase 0.775 gives afterglow 0.5 and an alpha of 115.
      float particlePhase = Math.min(1f, phase * 2f);
      float afterglow = 1f - Math.max(0f, (phase - .55f) / .45f);
      int[] colors = {0xFFFFCF54, 0xFFEFA378, 0xFFFFEDB2, 0xFFCD8E32};
      if (winner) {
        for (int i = 0; i < 38; i++) {
          // Steps of 2.39996 radians, about the golden angle, spread the 38 pieces around the
          // circle without lining them up.
          double angle = i * 2.39996;
          // Each piece starts at radius 35 and ends between 70 and 112 depending on i % 7. It also
          // sinks by up to 12 units as phase squared grows.
          float travel = 35 + (35 + (i % 7) * 7) * particlePhase;
          float x = (float) Math.cos(angle) * travel;
          float y = (float) Math.sin(angle) * travel + phase * phase * 12;
          paint.setColor(colors[i % colors.length]);
          paint.setAlpha((int) (230 * afterglow));
          canvas.save();
          canvas.translate(x, y);
          canvas.rotate(i * 37 + phase * 120);
          canvas.drawRoundRect(-2, -4, 2, 4, 1, 1, paint);
          canvas.restore();
        }
      }
      paint.setAlpha(255);
      paint.setColor(0x44D89E3E);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1);
      // Thin ring whose radius widens from 56 to 63. The style is restored to FILL so the next
      // frame's glow fills again.
      canvas.drawCircle(0, 0, 56 + phase * 7, paint);
      paint.setStyle(Paint.Style.FILL);
      canvas.restore();
    }
  }
}
