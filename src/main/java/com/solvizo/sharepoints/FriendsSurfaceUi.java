/*
 * Builds and restyles Android views for the friends screens: it maps label text to an icon key,
 * puts compound-drawable icons on text views, builds a labelled switch row, and walks view trees
 * to apply uniform text sizes, tints and press feedback. Sizes go through the NativeDesign
 * helper's dp conversion, and colours come from AppTheme constants and literals. polish marks each
 * view it reaches with a tag, so calling it again on the same tree, or on a subtree it already
 * reached, leaves those views as they are.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class FriendsSurfaceUi {
    // Tag key marking views that polish() has already styled
    private static final int PREPARED=0x6f060072;
    /**
     * Design helper that supplies dp conversion and the layout and drawable factories used by
     * every instance method here.
     */
    private final NativeDesign ui;
    FriendsSurfaceUi(NativeDesign ui){this.ui=ui;}

    /**
     * Returns the key of the first keyword group found in the label. The checks run in order, so a
     * label holding keywords from two groups takes the earlier group's key, and a label that
     * matches none yields an empty string. The label must not be null, because contains is called
     * on it.
     */
    static String iconFor(String label){
        if(label.contains("清空")||label.contains("清除")||label.contains("撤除"))return"trash";
        if(label.contains("删除")||label.contains("退出"))return"delete";
        if(label.contains("置顶"))return"pin";
        if(label.contains("背景")||label.contains("相册"))return"attach_album";
        if(label.contains("搜索")||label.contains("查找"))return"search";
        if(label.contains("权限")||label.contains("隐私"))return"privacy";
        if(label.contains("通知"))return"notify";
        if(label.contains("储存"))return"storage";
        if(label.contains("记录管理"))return"backup";
        if(label.contains("祈愿"))return"wish";
        if(label.contains("朋友圈"))return"moments";
        if(label.contains("手机"))return"phone";
        if(label.contains("群"))return"group";
        if(label.contains("添加")||label.contains("昵称")||label.contains("备注"))return"user_add";
        if(label.contains("协议")||label.contains("公告"))return"policy";
        if(label.contains("转发"))return"share";
        if(label.contains("聊天")||label.contains("消息"))return"chat";
        return "";
    }
    /**
     * Places a 24dp icon at the start edge, which is relative and so flips in right-to-left
     * layouts. The view is left untouched when the key resolves to resource 0 or the drawable
     * fails to load.
     */
    void titleIcon(TextView view,String label){
        int icon=FriendsIcons.iconRes(iconFor(label));
        if(icon==0)return;
        Drawable drawable=view.getContext().getDrawable(icon);
        if(drawable==null)return;
        drawable.setBounds(0,0,ui.dp(24),ui.dp(24));
        view.setCompoundDrawablesRelative(drawable,null,null,null);
        view.setCompoundDrawablePadding(ui.dp(9));
    }
    void likeIcon(TextView view,boolean active){
        Drawable drawable=view.getContext().getDrawable(R.drawable.ic_friends_heart);
        if(drawable==null)return;
        // mutate gives this drawable its own state, so the pale tint set for the inactive case
        // does not recolour other users of the heart resource. An active heart keeps the
        // resource's own colours.
        Drawable value=drawable.mutate();
        if(!active)value.setTint(0xFFF3A0AB);
        value.setBounds(0,0,ui.dp(15),ui.dp(15));
        view.setCompoundDrawablesRelative(value,null,null,null);
        view.setCompoundDrawablePadding(ui.dp(5));
    }

    /**
     * Builds a row with a bold title over smaller detail text on the left and a switch on the
     * right. The text column has zero width and weight 1, so it fills whatever space the switch
     * leaves.
     */
    LinearLayout toggle(Context c,String purpose,String detail,boolean checked,CompoundButton.OnCheckedChangeListener listener){
        LinearLayout row=ui.horizontal();row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(14),ui.dp(13),ui.dp(14),ui.dp(13));
        row.setBackground(ui.solid(AppTheme.FIELD_BG,14,0,0));
        LinearLayout text=ui.vertical();
        TextView purposeText=ui.text(purpose,AppTheme.TEXT,14,true);
        AppIcons.decorate(purposeText,purpose,20);text.addView(purposeText);
        TextView body=ui.text(detail,FriendsLightUi.SECONDARY,12,false);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);bp.topMargin=ui.dp(5);text.addView(body,bp);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);tp.rightMargin=ui.dp(12);row.addView(text,tp);
        Switch control=new Switch(c);control.setContentDescription(purpose);control.setShowText(false);control.setMinimumHeight(ui.dp(44));control.setChecked(checked);
        // State lists are matched in order, so the empty state set must stay last as the unchecked
        // fallback. The thumb uses the brand colour when checked and white otherwise.
        control.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{AppTheme.BRAND,0xFFFFFFFF}));
        control.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{0xFFF8C8C2,0xFFDDE1E7}));
        // The listener is attached after setChecked, so setting the initial state while building
        // the row does not fire it.
        control.setOnCheckedChangeListener(listener);row.addView(control);return row;
    }

    // Recursively applies text sizing, tints and press feedback to a view tree, once per view
    void polish(View view){
        // Count badges are skipped along with their children. A view that already carries the tag
        // returns at once, so repeated calls do not style it again.
        if(view instanceof CountBadgeView||view.getTag(PREPARED)!=null)return;
        view.setTag(PREPARED,Boolean.TRUE);
        if(view instanceof TextView){
            // sp converts the current size from pixels back to scaled pixels. For example, 30px at
            // scaledDensity 3 gives 10sp, which the plain-text branch raises to 12.
            TextView text=(TextView)view;float sp=text.getTextSize()/text.getResources().getDisplayMetrics().scaledDensity;
            // CompoundButton is tested before Button because it is a subclass of Button. Switches
            // get only the size and minimum height, so the thumb and track tints set in toggle are
            // kept.
            if(text instanceof CompoundButton){text.setTextSize(14);text.setMinHeight(ui.dp(48));if(!(text instanceof Switch)){((CompoundButton)text).setButtonTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[0]},new int[]{AppTheme.BRAND,0xFFB7BEC8}));text.setBackground(ui.solid(AppTheme.FIELD_BG,12,0,0));text.setPadding(ui.dp(8),ui.dp(5),ui.dp(8),ui.dp(5));}}
            else if(text instanceof Button){text.setTextSize(14);text.setAllCaps(false);}
            else if(text instanceof EditText){text.setTextSize(14);text.setTextColor(AppTheme.TEXT);text.setHintTextColor(0xFF969CA7);text.setHighlightColor(0x40E1251B);}
            else{if(sp<12)text.setTextSize(12);text.setLineSpacing(ui.dp(2),1.04f);}
        }
        // Press feedback goes only on clickable views that are neither text fields nor compound
        // buttons. Containers pass 0.985 and other views pass 0.97.
        if(view.isClickable()&&!(view instanceof EditText)&&!(view instanceof CompoundButton))MotionKit.attachPress(view,view instanceof ViewGroup?.985f:.97f);
        // Each child is tagged on its own visit, so a child reached again through a later call is
        // skipped.
        if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)polish(group.getChildAt(i));}
    }
}
