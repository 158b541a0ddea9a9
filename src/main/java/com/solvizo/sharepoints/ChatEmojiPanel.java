/*
 * Builds an emoji picker for a chat input: a row of three tabs sits above a scrolling grid of
 * fixed height. Each tab redraws the grid with its own group, and tapping a cell inserts that
 * emoji into the given EditText. The tab runnables share the grid, the scroll view and the button
 * array, so every redraw also recolours all three tabs and scrolls back to the top.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ChatEmojiPanel {
    /**
     * Three emoji groups, one per tab label; each group's length decides its row count at six
     * emojis per row.
     */
    static final String[][] GROUPS = {
        {"😀","😃","😄","😁","😆","😅","😂","🤣","😊","🙂","😉","😍","🥰","😘","😎","🤩","🥳","🤗","🤔","🤭","😌","😴","😮","😯","😲","😢","😭","🥺","😤","😡","🤯","😱","😰","😓","😥","😔","🙃","😇","🤓","😋","😜","🤪","🤫","😷","🤒","🤕","🥱","🫡"},
        {"👍","👎","👏","🙌","🙏","🤝","💪","👌","✌️","🤞","👋","🫶","❤️","🧡","💛","💚","💙","💜","💕","💖","💯","✅","🎉","🎊","✨","🌟","🔥","🌹","🌸","🌻","🎁","🏆"},
        {"☀️","🌈","🌙","⭐","☁️","☔","🍎","🍊","🍉","🍓","🍒","🍑","🍰","🎂","🍕","🍜","🍚","🍵","☕","🥛","🧋","🍻","🐱","🐶","🐰","🐼","🦊","🦋","🚗","🚚","📦","🛍️","📝","📍","⏰","💡","🎵","🎈","🚀","🏠"}
    };
    static LinearLayout create(Context context,NativeDesign ui,EditText input){
        LinearLayout panel=ui.vertical();panel.setTag("chat_emoji_panel");panel.setBackgroundColor(Color.rgb(246,247,249));panel.setPadding(ui.dp(8),ui.dp(4),ui.dp(8),ui.dp(8));
        LinearLayout tabs=ui.horizontal();LinearLayout grid=ui.vertical();ScrollView scroll=new ScrollView(context);scroll.setFillViewport(false);scroll.addView(grid);panel.addView(tabs);panel.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ui.dp(180)));
        // labels and buttons hold exactly three entries, so GROUPS must stay at three groups for
        // the indexing to line up.
        Runnable[] show=new Runnable[GROUPS.length];String[] labels={"表情","手势 · 心意","生活 · 好物"};TextView[] buttons=new TextView[3];
        // Lays out rows of six, padding a short last row with empty, unclickable cells so the
        // columns keep equal width. For example, the third group's 40 emojis give six full rows
        // plus a seventh with four emojis and two blanks. A tap replaces the current selection,
        // using min and max because the selection can run backwards. If the field reports no
        // selection, the emoji goes at the end.
        for(int g=0;g<GROUPS.length;g++){final int group=g;show[g]=()->{grid.removeAllViews();for(int start=0;start<GROUPS[group].length;start+=6){LinearLayout row=ui.horizontal();for(int c=0;c<6;c++){final int index=start+c;TextView e=ui.plainText(index<GROUPS[group].length?GROUPS[group][index]:"",AppTheme.TEXT,25,false);e.setGravity(Gravity.CENTER);e.setMinHeight(ui.dp(46));if(index<GROUPS[group].length){String emoji=GROUPS[group][index];e.setContentDescription("表情 "+emoji);e.setOnClickListener(v->{int selectionStart=input.getSelectionStart();int selectionEnd=input.getSelectionEnd();if(selectionStart<0||selectionEnd<0){selectionStart=input.length();selectionEnd=selectionStart;}input.getText().replace(Math.min(selectionStart,selectionEnd),Math.max(selectionStart,selectionEnd),emoji);});}row.addView(e,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));}grid.addView(row);}
            // The runnable reads every entry of buttons, and those entries only fill in as the
            // loop runs, so no runnable may run until the loop has finished.
            for(int i=0;i<3;i++)buttons[i].setTextColor(i==group?AppTheme.BRAND:AppTheme.MUTED);scroll.scrollTo(0,0);};final Runnable choose=show[g];buttons[g]=ui.plainText(labels[g],AppTheme.MUTED,12,true);buttons[g].setGravity(Gravity.CENTER);buttons[g].setMinHeight(ui.dp(40));buttons[g].setOnClickListener(v->choose.run());tabs.addView(buttons[g],new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));}
        // Shows the first group only now, once all three tabs exist.
        show[0].run();return panel;
    }
}
