/*
 * Turns a campaign policy JSON object into two kinds of promotion UI: a group-buy variant and a
 * newcomer variant. Static helpers pick the policy out of AppData and format its fields into
 * display strings. banner builds a clickable card, and show builds, sizes and opens a popup
 * dialog. The dialog is a CampaignDialog, which fades its panel out before closing and can then
 * run one deferred action. show sets dialog.panel before opening so that this animated dismissal
 * works, and its dismiss listener stops the Artwork float motion and notifies the observer.
 */
package com.solvizo.sharepoints;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;

import org.json.JSONObject;

/** Builds the growth campaign banner and popup dialog from the campaign policy JSON. */
final class GrowthCampaignUi {
    /**
     * Called with the new checked state each time the "silent today" checkbox in the dialog is
     * toggled.
     */
    interface ReminderChanged { void changed(boolean silentToday); }

    private static final int INK=0xFF40251E, MUTED=0xFF816B61, RED=0xFFCE422D, GOLD=0xFF9A642E;
    /**
     * host is the Context for every view built here, and ui supplies the shared view factories, dp
     * conversion and press-scale effect.
     */
    private final Activity host; private final NativeDesign ui;
    GrowthCampaignUi(Activity host,NativeDesign ui){this.host=host;this.ui=ui;}

    /**
     * Picks the "group" or "newcomer" entry under "growthCampaigns". A missing entry yields an
     * empty object rather than null, so callers can read fields freely and enabled reports false.
     */
    static JSONObject policy(AppData data,boolean group){JSONObject source=data.object("growthCampaigns");JSONObject value=source.optJSONObject(group?"group":"newcomer");return value==null?new JSONObject():value;}
    /**
     * A policy counts as enabled only when it has fields and carries an explicit true "enabled";
     * an absent flag means off.
     */
    static boolean enabled(JSONObject value){return value.length()>0&&value.optBoolean("enabled",false);}
    /**
     * Parses the field as a BigDecimal and strips trailing zeros, so "12.50" becomes "12.5" and
     * "100.00" becomes "100" because toPlainString avoids the 1E+2 form. A missing key gives "0",
     * and any unparsable text is caught and also gives "0".
     */
    static String number(JSONObject value,String key){try{return new BigDecimal(value.optString(key,"0")).stripTrailingZeros().toPlainString();}catch(Exception error){return"0";}}
    static String amount(JSONObject value,String key){return"¥"+number(value,key);}
    static String rewardAmount(JSONObject value,String key){
        // Maps the policy key to its awarded counterpart: totalReward to awardedTotalReward,
        // refundAmount to awardedRefundAmount, and every other key to awardedBonusAmount.
        String awarded="totalReward".equals(key)?"awardedTotalReward":("refundAmount".equals(key)?"awardedRefundAmount":"awardedBonusAmount");
        // The awarded value is used only once status is REWARDED and that field is present and
        // non-null. For example, REWARDED with awardedTotalReward 30 and totalReward 50 shows
        // "¥30"; any other status shows "¥50".
        return amount(value,"REWARDED".equals(value.optString("status"))&&value.has(awarded)&&!value.isNull(awarded)?awarded:key);
    }
    static String groupSummary(JSONObject campaign){return campaign.optString("requiredSize")+" 人成团 · 全员按各自实付的 "+number(campaign,"couponPercent")+"% 获会员商城券";}
    /**
     * The member-purchase sentence appears only when requireMemberPurchase is true, and its
     * minimum clause only when memberPurchaseMin is above zero. A missing minimum reads as NaN,
     * which fails the > 0 test, so the clause is dropped.
     */
    static String withdrawalText(JSONObject campaign){return"首笔提现满 "+amount(campaign,"firstWithdrawalMin")+"，后续每笔满 "+amount(campaign,"repeatWithdrawalMin")+"。"+(campaign.optBoolean("requireMemberPurchase")?"需先在会员商城完成有效购买"+(campaign.optDouble("memberPurchaseMin")>0?"，累计实付满 "+amount(campaign,"memberPurchaseMin"):"")+"。":"")+"可用余额需达到对应门槛，申请后审核打款。";}
    /**
     * True only when a bonusSettlement object exists and its status is PENDING; a missing object
     * is compared as an empty status.
     */
    static boolean pending(JSONObject campaign){return"PENDING".equals(campaign.optJSONObject("bonusSettlement")==null?"":campaign.optJSONObject("bonusSettlement").optString("status"));}
    /**
     * Server-supplied unlockRuleText wins. Otherwise a default sentence is built from the
     * self-spend, invite-count (default 1) and invite-spend fields.
     */
    static String unlockText(JSONObject campaign){return campaign.optString("unlockRuleText","赠送余额先待结算，不可购物、转账或提现。本人有效消费满 ¥"+number(campaign,"unlockSelfSpend")+"，且 "+campaign.optInt("unlockInviteCount",1)+" 位直邀好友各有效消费满 ¥"+number(campaign,"unlockInviteSpend")+" 后解锁；订单须完成且售后期结束（至少15天），退款、充值、抽奖及券抵扣不计入。");}
    /**
     * The refund clause is inserted only when refundEnabled is true; the bonus clause is always
     * present.
     */
    static String newcomerSummary(JSONObject campaign){return"前 "+campaign.optString("maxUsers")+" 名新注册用户，注册 "+campaign.optString("validDays")+" 天内首次参与 "+amount(campaign,"drawAmount")+" 抽奖，完成后"+(campaign.optBoolean("refundEnabled")?"返参与金额，并":"")+"赠 "+amount(campaign,"bonusAmount")+" 待结算奖励，达标后解锁。";}

    /**
     * Builds the home-page card for either variant. The tag tells the two apart, and a tap on any
     * part of the card calls open.
     */
    View banner(JSONObject campaign,boolean group,View.OnClickListener open){
        LinearLayout card=ui.vertical();card.setTag(group?"growth_group_banner":"growth_newcomer_banner");card.setPadding(dp(18),dp(17),dp(16),dp(15));card.setBackground(background(group,22));
        LinearLayout top=ui.horizontal();top.setGravity(Gravity.CENTER_VERTICAL);LinearLayout copy=ui.vertical();TextView eyebrow=text(group?"一起拼 · 一起得":"新人专享 · 余额好礼",group?RED:GOLD,10,true);eyebrow.setLetterSpacing(.1f);copy.addView(eyebrow);add(copy,text(campaign.optString("title",group?"成团，全员有礼":"新人见面礼"),INK,19,true),6);
        // The newcomer summary line checks cases in a fixed order: a pending settlement shows its
        // pendingAmount, then REWARDED shows the awarded total, and otherwise the policy total is
        // shown. The artwork keeps a fixed 86×82dp slot to the right of the weighted text column.
        String summary=group?groupSummary(campaign):(pending(campaign)?"待结算 "+amount(campaign.optJSONObject("bonusSettlement"),"pendingAmount"):("REWARDED".equals(campaign.optString("status"))?"已领取 "+rewardAmount(campaign,"totalReward"):"首抽礼合计 "+rewardAmount(campaign,"totalReward")+"（含待结算）"));add(copy,text(summary,group?RED:GOLD,12,true),6);top.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));top.addView(new Artwork(host,group),new LinearLayout.LayoutParams(dp(86),dp(82)));card.addView(top);
        TextView detail=text(group?"仅限会员商城使用 · 券规则清晰可查":(("REWARDED".equals(campaign.optString("status"))?"当前活动规则：":"")+newcomerSummary(campaign)),MUTED,11,false);detail.setLineSpacing(dp(2),1.08f);add(card,detail,8);
        // The footer hint follows the same order (pending, then REWARDED, then eligible, then a
        // generic prompt) so that it agrees with the summary above it.
        LinearLayout footer=ui.horizontal();footer.setGravity(Gravity.CENTER_VERTICAL);footer.addView(text(group?(campaign.optBoolean("allowRepeat")?"成员也可重新购买，发起自己的新团":"同一商品每位用户限参加一次"):(pending(campaign)?"达标后解锁 · 暂不可交易或提现":"REWARDED".equals(campaign.optString("status"))?"活动奖励已解锁，可查看提现条件":(campaign.optBoolean("eligible")?"你已获得参与资格":"查看活动范围与参与条件")),MUTED,10,false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView go=text("查看活动  ›",group?RED:GOLD,12,true);go.setMinHeight(dp(36));go.setGravity(Gravity.CENTER);footer.addView(go);add(card,footer,7);card.setContentDescription(campaign.optString("title")+"，查看活动规则");card.setOnClickListener(open);ui.applyPressScale(card);return card;
    }

    /**
     * silent sets the checkbox's starting state. after is run once the dialog has closed, but only
     * when the primary button was pressed. observed runs on every dismissal, whatever caused it.
     */
    Dialog show(JSONObject campaign,boolean group,boolean silent,ReminderChanged changed,Runnable after,Runnable observed){
        CampaignDialog dialog=new CampaignDialog(host);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);dialog.setCanceledOnTouchOutside(true);
        LinearLayout panel=ui.vertical();panel.setBackground(background(group,28));panel.setPadding(dp(21),dp(12),dp(21),dp(18));panel.setTag(group?"growth_group_dialog":"growth_newcomer_dialog");
        // The close button goes through CampaignDialog.dismiss, so it gets the same exit animation
        // as a tap outside.
        LinearLayout close=ui.horizontal();close.setGravity(Gravity.CENTER_VERTICAL);TextView eyebrow=text(group?"禾木集 · 拼团礼遇":"禾木集 · 新人礼遇",group?RED:GOLD,11,true);eyebrow.setLetterSpacing(.1f);close.addView(eyebrow,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));FrameLayout button=new FrameLayout(host);button.setContentDescription("关闭活动弹窗");button.setTag("growth_campaign_close");ImageView icon=new ImageView(host);icon.setImageResource(R.drawable.ic_mine_close);icon.setColorFilter(MUTED);button.addView(icon,new FrameLayout.LayoutParams(dp(19),dp(19),Gravity.CENTER));button.setOnClickListener(v->dialog.dismiss());close.addView(button,new LinearLayout.LayoutParams(dp(44),dp(44)));panel.addView(close);ScrollView scroll=new ScrollView(host){
            @Override protected void onMeasure(int widthSpec,int heightSpec){
                int screen=getResources().getDisplayMetrics().heightPixels;
                float type=getResources().getConfiguration().fontScale;
                // Cap the scroll area so the header and the buttons below stay on screen, more so with large fonts.
                float reserved=Math.max(0f,type-1f)*100+310;
                // Example: a 2400px-tall screen at density 3 with fontScale 1.3 reserves 340dp
                // (1020px). That gives min(1464, 1380) = 1380px, and the dp(100) floor stops small
                // screens from collapsing the area. AT_MOST lets short content keep its own
                // height.
                int maximum=Math.max(dp(100),Math.min((int)(screen*.61f),screen-dp(reserved)));
                super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(maximum,MeasureSpec.AT_MOST));
            }
        };scroll.setTag("growth_campaign_scroll");scroll.setVerticalScrollBarEnabled(false);scroll.setHorizontalScrollBarEnabled(false);scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);scroll.setFillViewport(false);
        LinearLayout body=ui.vertical();body.setGravity(Gravity.CENTER_HORIZONTAL);body.setPadding(0,0,0,dp(4));
        TextView title=text(campaign.optString("popupTitle",campaign.optString("title")),INK,25,true);title.setGravity(Gravity.CENTER);title.setLineSpacing(dp(2),1.06f);add(body,title,0);TextView subtitle=text(campaign.optString("subtitle"),MUTED,12,false);subtitle.setGravity(Gravity.CENTER);subtitle.setLineSpacing(dp(3),1.1f);add(body,subtitle,8);
        // The screen height in dp decides the artwork size: 1920px at density 3 is 640dp, which
        // counts as short and gets the 100×88dp artwork.
        boolean shortDevice=host.getResources().getDisplayMetrics().heightPixels/host.getResources().getDisplayMetrics().density<700f;
        FrameLayout artFrame=new FrameLayout(host);Artwork art=new Artwork(host,group);art.setTag("growth_campaign_artwork");artFrame.addView(art,new FrameLayout.LayoutParams(dp(shortDevice?100:126),dp(shortDevice?88:111),Gravity.CENTER));add(body,artFrame,1);
        LinearLayout price=ui.vertical();price.setGravity(Gravity.CENTER);price.setPadding(dp(16),dp(13),dp(16),dp(14));price.setBackground(ui.solid(0xCCFFFFFF,19,group?0xFFF1C9BA:0xFFDFC498,1));
        // The large figure is the coupon percent for group campaigns, the settlement's
        // pendingAmount while pending, and otherwise the total reward (awarded once REWARDED).
        boolean rewarded=("REWARDED".equals(campaign.optString("status")));TextView mark=text(group?"每位成员 · 按各自订单实付返券":(pending(campaign)?"新人赠额 · 待结算（不可交易）":(rewarded?"你的新人礼 · 已解锁":"首次参与完成 · 新人礼合计（含待结算）")),MUTED,11,true);mark.setGravity(Gravity.CENTER);price.addView(mark);TextView number=text(group?(number(campaign,"couponPercent")+"%"):(pending(campaign)?amount(campaign.optJSONObject("bonusSettlement"),"pendingAmount"):rewardAmount(campaign,"totalReward")),group?RED:GOLD,42,true);number.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD));number.setGravity(Gravity.CENTER);add(price,number,2);
        // The ternary binds after &&, so the awarded refund decides only when rewarded and
        // awardedRefundAmount exists; the refund part then shows only if that refund is above
        // zero. In every other case refundEnabled decides. The bonus reads "已解锁" only when
        // rewarded and no settlement is pending.
        boolean shownRefund=rewarded&&campaign.has("awardedRefundAmount")?campaign.optDouble("awardedRefundAmount")>0:campaign.optBoolean("refundEnabled");TextView value=text(group?"会员商城专用优惠券":((shownRefund?("返 "+rewardAmount(campaign,"refundAmount")+" 参与金额  +  "):"")+"赠 "+rewardAmount(campaign,"bonusAmount")+(rewarded&&!pending(campaign)?" 已解锁":" 待结算")),group?RED:GOLD,12,true);value.setGravity(Gravity.CENTER);add(price,value,3);add(body,price,0);
        // labels and details are parallel three-entry arrays, one entry per step cell, so both
        // must keep the same length.
        LinearLayout steps=ui.horizontal();steps.setGravity(Gravity.TOP);String[] labels=group?new String[]{"选好物",campaign.optString("requiredSize")+" 人成团","全员得券"}:new String[]{"完成首抽","赠额待结算","达标后解锁"};String[] details=group?new String[]{"购买并发起新团","好友付款加入","会员商城再选好物"}:new String[]{"注册 "+campaign.optString("validDays")+" 天内","不可交易或提现","有效消费与直邀达标"};
        // Each step is an equal-weight cell numbered "01" to "03", with a 5dp gap before every
        // cell except the first. The newcomer rule box then joins the unlock text and the
        // withdrawal text with a line break.
        for(int index=0;index<labels.length;index++){LinearLayout step=ui.vertical();step.setGravity(Gravity.CENTER);TextView n=text("0"+(index+1),group?RED:GOLD,12,true);n.setGravity(Gravity.CENTER);n.setBackground(ui.solid(0xBDFFFFFF,12,0,0));step.addView(n,new LinearLayout.LayoutParams(dp(32),dp(28)));TextView l=text(labels[index],INK,12,true);l.setGravity(Gravity.CENTER);add(step,l,7);TextView d=text(details[index],MUTED,10,false);d.setGravity(Gravity.CENTER);d.setLineSpacing(dp(2),1.05f);add(step,d,4);LinearLayout.LayoutParams cell=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);cell.leftMargin=index==0?0:dp(5);steps.addView(step,cell);}add(body,steps,17);TextView rule=text(group?campaign.optString("couponRuleText"):(unlockText(campaign)+"\n"+withdrawalText(campaign)),MUTED,11,false);rule.setLineSpacing(dp(3),1.1f);rule.setPadding(dp(11),dp(11),dp(11),dp(11));rule.setBackground(ui.solid(group?0xFFFBEAE2:0xFFF4E9D6,12,0,0));add(body,rule,14);if(!group){String slug=campaign.optString("status");
            // Feedback priority runs: pending, REWARDED, EXPIRED, eligible, then a prompt to check
            // eligibility. An eligible user with an expiresAt gets it appended, with the 'T'
            // separator turned into a space.
            String feedback=pending(campaign)?"你的赠额待结算，完成条件后自动解锁":("REWARDED".equals(slug)?"你的新人活动奖励已解锁":("EXPIRED".equals(slug)?"你的新人活动参与期限已结束":(campaign.optBoolean("eligible")?"已获得参与资格"+(campaign.optString("expiresAt").isEmpty()?"":" · "+campaign.optString("expiresAt").replace('T',' ')+" 前有效"):"请查看活动资格，符合条件后方可获得奖励")));
            TextView eligibility=text(feedback,GOLD,11,true);eligibility.setGravity(Gravity.CENTER);add(body,eligibility,10);}
        // The full rules start hidden, and the toggle flips their visibility and its own label.
        // The body is then placed inside the height-capped scroll view.
        TextView toggle=text("活动规则与使用限制  ﹀",group?RED:GOLD,12,true);toggle.setGravity(Gravity.CENTER);toggle.setMinHeight(dp(44));TextView rules=text(campaign.optString("rulesText"),MUTED,11,false);rules.setLineSpacing(dp(4),1.1f);rules.setVisibility(View.GONE);rules.setTag("growth_campaign_rules");toggle.setOnClickListener(v->{boolean opened=rules.getVisibility()!=View.VISIBLE;rules.setVisibility(opened?View.VISIBLE:View.GONE);toggle.setText(opened?"收起活动规则  ﹀":"活动规则与使用限制  ﹀");});add(body,toggle,2);add(body,rules,0);scroll.addView(body);panel.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // The primary button queues after as the post-close action only for group campaigns,
        // eligible users or REWARDED status; otherwise it just closes. The window width is
        // min(390dp, screen width minus 32dp) with wrapped height. windowAnimations is 0 because
        // the panel animates itself. The dismiss listener cancels the panel animation and stops
        // the artwork motion.
        String cta=group?campaign.optString("popupButton","去拼团，人人得券"):pending(campaign)?"查看解锁进度":("REWARDED".equals(campaign.optString("status"))?"查看余额与提现条件":(campaign.optBoolean("eligible")?campaign.optString("popupButton","去参加首次抽奖"):"我知道了"));Button main=ui.primary(cta);main.setTag("growth_campaign_primary");main.setTextSize(15);main.setMinHeight(dp(50));main.setPadding(dp(12),dp(11),dp(12),dp(11));main.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,group?new int[]{0xFFEF6B45,0xFFC93625}:new int[]{0xFFAF7839,0xFF81501F}){{setCornerRadius(dp(16));}});main.setOnClickListener(v->{if(group||campaign.optBoolean("eligible")||"REWARDED".equals(campaign.optString("status")))dialog.afterClose=after;dialog.dismiss();});ui.applyPressScale(main);add(panel,main,12);TextView note=text(group?"返还为优惠券，仅按券面规则使用":"赠额待结算不可使用，达标解锁后可购物或申请提现",MUTED,10,false);note.setGravity(Gravity.CENTER);add(panel,note,8);CheckBox skip=new CheckBox(host);skip.setTag("growth_campaign_silent_today");skip.setText("今日不再提示");skip.setTextSize(12);skip.setTextColor(MUTED);skip.setButtonTintList(ColorStateList.valueOf(group?RED:GOLD));skip.setMinHeight(dp(44));skip.setChecked(silent);skip.setOnCheckedChangeListener((v,checked)->changed.changed(checked));LinearLayout skipRow=ui.horizontal();skipRow.setGravity(Gravity.CENTER);skipRow.addView(skip);add(panel,skipRow,2);TextView revisit=text("关闭后可在首页「活动」中查看",MUTED,10,false);revisit.setTag("growth_campaign_revisit");revisit.setGravity(Gravity.CENTER);add(panel,revisit,0);dialog.panel=panel;dialog.setContentView(panel);dialog.setOnDismissListener(item->{panel.animate().cancel();art.stopMotion();if(observed!=null)observed.run();});dialog.show();Window window=dialog.getWindow();if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));int width=Math.min(dp(390),host.getResources().getDisplayMetrics().widthPixels-dp(32));window.setLayout(width,-2);window.setGravity(Gravity.CENTER);window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams params=window.getAttributes();params.dimAmount=.55f;params.windowAnimations=0;window.setAttributes(params);window.getDecorView().setPadding(0,0,0,0);}
        // The entrance animation and the artwork float run only when MotionKit does not report
        // reduced motion; otherwise the panel appears as it is.
        if(!MotionKit.reduced(host)){panel.setAlpha(0f);panel.setScaleX(.92f);panel.setScaleY(.92f);panel.setTranslationY(dp(20));panel.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(MotionKit.scaled(host,300)).setInterpolator(MotionKit.EASE_OUT).start();art.startMotion();}
        return dialog;
    }
    /**
     * add gives each child full width and wrapped height, with top as a dp top margin.
     */
    private int dp(float value){return ui.dp(value);} private TextView text(String value,int color,float size,boolean bold){return ui.text(value,color,size,bold);} private void add(LinearLayout parent,View child,int top){LinearLayout.LayoutParams cell=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);cell.topMargin=dp(top);parent.addView(child,cell);}
    /**
     * A diagonal three-stop gradient with a 1dp border; the colours depend on the variant and the
     * corner radius comes in as dp.
     */
    private GradientDrawable background(boolean group,int radius){GradientDrawable drawable=new GradientDrawable(GradientDrawable.Orientation.TL_BR,group?new int[]{0xFFFFE9DD,0xFFFFFAF5,0xFFFFEDE6}:new int[]{0xFFFFEDD0,0xFFFFFAF0,0xFFF7E8CE});drawable.setCornerRadius(dp(radius));drawable.setStroke(dp(1),group?0xFFFFD4C2:0xFFE9D3AD);return drawable;}
    /** Dialog that animates its panel out before dismissing and can run one action once it has closed. */
    static final class CampaignDialog extends Dialog{Runnable afterClose;View panel;boolean closing;CampaignDialog(Activity activity){super(activity,R.style.AppDialogTheme);}
        /**
         * Repeat calls are ignored while closing or once hidden. With no panel, or with reduced
         * motion, the dialog closes at once. Otherwise the panel fades, shrinks and drops by 12dp
         * over a scaled 160ms, then dismissImmediately performs the real close.
         */
        @Override public void dismiss(){if(closing||!isShowing())return;if(panel==null||MotionKit.reduced(getContext())){dismissImmediately();return;}closing=true;panel.animate().cancel();panel.animate().alpha(0f).scaleX(.96f).scaleY(.96f).translationY(panel.getResources().getDisplayMetrics().density*12f).setDuration(MotionKit.scaled(getContext(),160)).setInterpolator(MotionKit.EASE).withEndAction(this::dismissImmediately).start();}
        /**
         * afterClose is cleared before it runs, so the deferred action runs at most once even if
         * this is reached again. super.dismiss fires the dismiss listener first.
         */
        void dismissImmediately(){if(panel!=null)panel.animate().cancel();super.dismiss();if(afterClose!=null){Runnable action=afterClose;afterClose=null;action.run();}}
        /**
         * Closes without animation and drops any queued action, so nothing runs on the host's
         * behalf.
         */
        void dismissForHost(){afterClose=null;dismissImmediately();}
    }
    /** Canvas-drawn illustration for the group and newcomer campaigns. */
    static final class Artwork extends View{final boolean group;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);ObjectAnimator floatMotion;Artwork(Context c,boolean group){super(c);this.group=group;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * Floats the view up 5dp and back over a scaled 2400ms, repeating forever until stopMotion
         * cancels it.
         */
        void startMotion(){if(MotionKit.reduced(getContext()))return;floatMotion=ObjectAnimator.ofFloat(this,TRANSLATION_Y,0f,-5f*getResources().getDisplayMetrics().density,0f);floatMotion.setDuration(MotionKit.scaled(getContext(),2400));floatMotion.setRepeatCount(ValueAnimator.INFINITE);floatMotion.setInterpolator(new AccelerateDecelerateInterpolator());floatMotion.start();}
        void stopMotion(){if(floatMotion!=null){floatMotion.cancel();floatMotion=null;}setTranslationY(0f);}
        /**
         * Cancels the endless animator when the view leaves the window, since it would not stop on
         * its own.
         */
        @Override protected void onDetachedFromWindow(){stopMotion();super.onDetachedFromWindow();}
        /**
         * The drawing is made in a 140×122 design space, scaled uniformly to fit and centred. For
         * 258×246px the scale is min(1.843, 2.016) = 1.843, and y is offset about 10.5px. The
         * paint is shared across shapes, so each shader is cleared after use and the style is
         * reset to FILL after the ribbon stroke.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();float scale=Math.min(getWidth()/140f,getHeight()/122f);canvas.translate((getWidth()-140f*scale)/2f,(getHeight()-122f*scale)/2f);canvas.scale(scale,scale);paint.setColor(group?0x22D14F2C:0x228B6027);canvas.drawOval(22,104,122,114,paint);paint.setAlpha(255);paint.setShader(new LinearGradient(20,10,130,112,group?new int[]{0xFFFFCBB4,0x00FFFFFF}:new int[]{0xFFFFD681,0x00FFFFFF},null,Shader.TileMode.CLAMP));canvas.drawCircle(73,59,52,paint);paint.setShader(null);paint.setAlpha(255);canvas.save();canvas.rotate(group?-10:-7,70,65);if(group){ticket(canvas,25,36,118,93,0xFFF0A266,0xFFFBD99E);canvas.rotate(17,70,65);ticket(canvas,22,30,119,91,0xFFDA422E,0xFFFF8E5A);paint.setColor(0x66FFFFFF);paint.setStrokeWidth(1.4f);for(int y=39;y<86;y+=7)canvas.drawLine(50,y,50,y+3,paint);paint.setColor(0xFFFFEBD4);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setTextSize(28);canvas.drawText("¥",31,71,paint);paint.setColor(0xFFFFFFFF);paint.setTextSize(15);canvas.drawText("全员",66,56,paint);paint.setTextSize(12);canvas.drawText("返券",66,75,paint);}else{paint.setShader(new LinearGradient(32,32,110,104,new int[]{0xFFFFDE91,0xFFBC803C},null,Shader.TileMode.CLAMP));canvas.drawRoundRect(28,47,112,105,10,10,paint);paint.setShader(null);paint.setColor(0xFFC0442C);canvas.drawRoundRect(62,43,78,106,2,2,paint);paint.setShader(new LinearGradient(20,30,120,60,new int[]{0xFFFFE6AC,0xFFD8994C},null,Shader.TileMode.CLAMP));canvas.drawRoundRect(23,38,117,57,6,6,paint);paint.setShader(null);paint.setColor(0xFFDD5739);canvas.drawRect(62,38,78,57,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(5);paint.setStrokeCap(Paint.Cap.ROUND);Path ribbon=new Path();ribbon.moveTo(70,39);ribbon.cubicTo(45,44,40,19,51,20);ribbon.cubicTo(62,18,68,34,70,39);ribbon.cubicTo(96,43,102,17,89,19);ribbon.cubicTo(80,20,73,32,70,39);paint.setColor(0xFFD35B38);canvas.drawPath(ribbon,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFFFFF0C7);canvas.drawRoundRect(87,68,103,87,3,3,paint);paint.setColor(0xFFBC7D39);paint.setTextSize(12);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));canvas.drawText("礼",89,82,paint);}canvas.restore();if(group){for(int i=0;i<3;i++){float x=49+i*24;paint.setColor(0xFFFFF6E9);canvas.drawCircle(x,104,13,paint);paint.setColor(i==1?0xFFD85538:0xFFE8A179);canvas.drawCircle(x,100,3.2f,paint);canvas.drawRoundRect(x-5,105,x+5,111,4,4,paint);}}star(canvas,21,21,4,group?0xFFD75C35:0xFFD5A053);star(canvas,125,37,3,group?0xFFD75C35:0xFFD5A053);star(canvas,114,12,2,0xFFDCAF71);canvas.restore();}
        /**
         * Outlines a ticket with 7-unit rounded corners and a curved notch cut into each side at
         * mid-height spanning 12 units. It is filled with a gradient running from light at the
         * top-left to dark at the bottom-right.
         */
        private void ticket(Canvas c,float l,float t,float r,float b,int dark,int light){Path p=new Path();float n=7;p.moveTo(l+n,t);p.lineTo(r-n,t);p.quadTo(r,t,r,t+n);p.lineTo(r,(t+b)/2-6);p.cubicTo(r-10,(t+b)/2-6,r-10,(t+b)/2+6,r,(t+b)/2+6);p.lineTo(r,b-n);p.quadTo(r,b,r-n,b);p.lineTo(l+n,b);p.quadTo(l,b,l,b-n);p.lineTo(l,(t+b)/2+6);p.cubicTo(l+10,(t+b)/2+6,l+10,(t+b)/2-6,l,(t+b)/2-6);p.lineTo(l,t+n);p.quadTo(l,t,l+n,t);p.close();paint.setAlpha(255);paint.setShader(new LinearGradient(l,t,r,b,new int[]{light,dark},null,Shader.TileMode.CLAMP));c.drawPath(p,paint);paint.setShader(null);}
        /**
         * Draws a four-point sparkle of radius s, with each edge curved in toward the centre
         * through quadratic control points one unit off the centre.
         */
        private void star(Canvas c,float x,float y,float s,int color){paint.setColor(color);Path p=new Path();p.moveTo(x,y-s);p.quadTo(x+1,y-1,x+s,y);p.quadTo(x+1,y+1,x,y+s);p.quadTo(x-1,y+1,x-s,y);p.quadTo(x-1,y-1,x,y-s);c.drawPath(p,paint);}}
}
