/*
 * Turns the wallet dashboard JSON into display text for withdrawals. money parses a decimal field
 * into a two-decimal string. newcomer and lockedGift read the nested newcomer campaign. rules and
 * inputHint combine withdrawRules with the firstWithdrawalAvailable flag to state the limits,
 * falling back to generic text when required fields are absent.
 */
package com.solvizo.sharepoints;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/** Formatting for withdrawal copy; monetary strings stay decimal. */
final class WalletPresentation {
    /**
     * Parses the string form with BigDecimal so amounts stay exact; half-up gives "12.345" →
     * "12.35", and a missing or non-numeric field gives "0.00".
     */
    static String money(JSONObject object, String name) {
        try { return new BigDecimal(object.optString(name, "0")).setScale(2, RoundingMode.HALF_UP)
                .toPlainString(); } catch (Exception error) { return "0.00"; }
    }

    static JSONObject newcomer(JSONObject dashboard) {
        JSONObject campaigns = dashboard.optJSONObject("growthCampaigns");
        JSONObject settings = campaigns == null ? null : campaigns.optJSONObject("newcomer");
        // Returns an empty object rather than null, so callers can chain opt calls.
        return settings == null ? new JSONObject() : settings;
    }

    static String lockedGift(JSONObject dashboard) {
        JSONObject settlement = newcomer(dashboard).optJSONObject("bonusSettlement");
        // Only a PENDING settlement shows its amount; any other status or a missing settlement
        // gives "0.00".
        if (settlement == null || !"PENDING".equals(settlement.optString("status"))) return "0.00";
        return money(settlement, "pendingAmount");
    }

    static String rules(JSONObject dashboard) {
        JSONObject rules = dashboard.optJSONObject("withdrawRules");
        // Both limits are required; otherwise a placeholder notice replaces a partial rule.
        if (rules == null || !rules.has("minimumAmount") || !rules.has("maximumAmount"))
            return "提现规则正在更新，请联网刷新后查看；实际申请以服务端校验为准。";
        // enabled defaults to true, so only an explicit false closes withdrawals.
        if (!rules.optBoolean("enabled", true))
            return "提现暂未开放。提现处理中金额可在提现记录查看；新人赠额待结算期间不可购物、转账或提现。";
        boolean first = dashboard.optBoolean("firstWithdrawalAvailable", false);
        boolean activity = rules.optBoolean("newcomerActivity");
        // The exact first amount replaces the minimum only for a first withdrawal with
        // firstExactEnabled, e.g. firstAmount 10 gives "首次须申请 ¥10.00".
        String exact = first && rules.optBoolean("firstExactEnabled")
                ? "首次须申请 ¥" + money(rules, "firstAmount")
                : "本次至少 ¥" + money(rules, "minimumAmount");
        StringBuilder builder = new StringBuilder("当前账户：").append(exact)
                .append("；单次最多 ¥").append(money(rules, "maximumAmount")).append("。\n");
        JSONObject settings = newcomer(dashboard);
        // With newcomerActivity set, the newcomer minimums (when both exist) and any
        // member-purchase condition are listed.
        if (activity) {
            builder.append("你已领取新人活动奖励，适用新人提现规则。");
            if (settings.has("firstWithdrawalMin") && settings.has("repeatWithdrawalMin"))
                builder.append("首笔至少 ¥").append(money(settings, "firstWithdrawalMin"))
                        .append("，后续每笔至少 ¥").append(money(settings, "repeatWithdrawalMin")).append("。");
            if (rules.optBoolean("requireMemberPurchase")) {
                // optDouble returns NaN for a missing key, and NaN > 0 is false, so the purchase
                // amount is then omitted.
                builder.append("须先完成会员商城有效购买").append(rules.optDouble("memberPurchaseMin") > 0
                        ? "（累计实付至少 ¥" + money(rules, "memberPurchaseMin") + "）" : "")
                        .append(rules.optBoolean("memberPurchaseSatisfied") ? "，该购买条件已达成。" : "，该购买条件尚未达成。");
            }
            builder.append('\n');
        } else if (settings.optBoolean("enabled")
                && settings.has("firstWithdrawalMin") && settings.has("repeatWithdrawalMin")) {
            // Without newcomerActivity, an enabled campaign with both minimums is described as an
            // option not yet taken.
            builder.append("新人活动说明：领取新人活动奖励后，首笔至少 ¥")
                    .append(money(settings, "firstWithdrawalMin"))
                    .append("，后续每笔至少 ¥").append(money(settings, "repeatWithdrawalMin"))
                    .append("，并须满足活动购买条件；尚未领取时按上方当前账户规则申请。\n");
        }
        // Appended in every case that reaches this point.
        builder.append("新人赠额待结算期间不可购物、转账或提现，达标解锁后才计入可用余额；解锁不等于自动提现。\n")
                .append("提现处理中为已申请、尚未完成打款的冻结金额，不可重复申请。提交后由平台审核，到账以真实渠道结果为准。");
        return builder.toString();
    }

    static String inputHint(JSONObject dashboard) {
        JSONObject rules = dashboard.optJSONObject("withdrawRules");
        // Without minimumAmount the hint stays generic.
        if (rules == null || !rules.has("minimumAmount")) return "输入提现金额";
        boolean first = dashboard.optBoolean("firstWithdrawalAvailable");
        // Uses the same first-withdrawal choice as rules, so the hint matches the rule text.
        return first && rules.optBoolean("firstExactEnabled")
                ? "首次须申请 " + money(rules, "firstAmount") + " 元"
                : "输入提现金额，最低 " + money(rules, "minimumAmount") + " 元";
    }
}
