/*
 * Builds the app's modal dialogs from plain views rather than a stock alert layout. Builder
 * gathers title, message, icon, custom view, list items and up to three buttons through chained
 * setters, and create() stacks them in a fixed order inside a rounded card wrapped in a
 * height-capped ScrollView. The Prompt it returns keeps the header close control and each action
 * button, so callers can look buttons up and cancelability can hide the close control. loading()
 * reuses Builder for a spinner dialog. Prompt.show() sizes the window only after the base show has
 * created it.
 */
package com.solvizo.sharepoints;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** Shared native dialogs with app-owned geometry. */
final class AppDialogs {
    private AppDialogs() { }

    /**
     * Shows the dialog at once and returns it, so the caller must dismiss it. create() has already
     * stored the close control, so the Prompt override of setCancelable(false) hides it as well as
     * blocking back and outside taps.
     */
    static Dialog loading(Activity activity, String title) {
        NativeDesign design = new NativeDesign(activity);
        LinearLayout content = design.horizontal();
        content.setGravity(Gravity.CENTER_VERTICAL);
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(AppTheme.BRAND));
        content.addView(spinner, new LinearLayout.LayoutParams(design.dp(28), design.dp(28)));
        TextView message = design.text(title, AppTheme.MUTED, 14, false);
        // Zero width with weight 1 lets the message take the width left beside the 28dp spinner
        // and wrap, rather than push the spinner aside.
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        text.leftMargin = design.dp(14);
        content.addView(message, text);
        // An explicit icon stops create() from picking one from the title text.
        Dialog dialog = new Builder(activity).setTitle("正在读取").setIcon(R.drawable.ic_friends_attach_file).setView(content).create();
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Builds app-styled Prompt dialogs with an AlertDialog-like surface. */
    static final class Builder {
        private final Activity host;
        private String title = "";
        private String message = "";
        private int icon = 0;
        /**
         * A null label means create() builds no button of that kind, and its listener is never
         * used.
         */
        private String positive;
        private String negative;
        private String neutral;
        private String[] items;
        /**
         * The caller's own array, flipped in place on each tap, so the caller can read final
         * states from it. It must be at least as long as items. When it is non-null, create()
         * builds multi-choice rows.
         */
        private boolean[] checked;
        private View custom;
        private OnClickListener onPositive;
        private OnClickListener onNegative;
        private OnClickListener onNeutral;
        private OnClickListener onItem;
        private OnMultiChoiceClickListener onMulti;

        Builder(Activity activity) { this.host = activity; }
        Builder setTitle(String value) { title = value; return this; }
        Builder setMessage(String value) { message = value; return this; }
        Builder setIcon(int resource) { icon = resource; return this; }
        Builder setView(View value) { custom = value; return this; }
        Builder setPositiveButton(String value, OnClickListener listener) { positive = value; onPositive = listener; return this; }
        Builder setNegativeButton(String value, OnClickListener listener) { negative = value; onNegative = listener; return this; }
        Builder setNeutralButton(String value, OnClickListener listener) { neutral = value; onNeutral = listener; return this; }
        Builder setItems(String[] values, OnClickListener listener) { items = values; onItem = listener; return this; }
        /**
         * Shares the items field with setItems. Whether rows are multi-choice depends only on
         * checked being non-null.
         */
        Builder setMultiChoiceItems(String[] values, boolean[] states, OnMultiChoiceClickListener listener) {
            items = values; checked = states; onMulti = listener; return this;
        }

        /**
         * Builds a new view tree on each call. Sections go header, message, custom view, rows,
         * neutral button, then the negative and positive pair. A section is skipped when its field
         * is null, or when the message is null or empty.
         */
        Prompt create() {
            NativeDesign design = new NativeDesign(host);
            Prompt dialog = new Prompt(host);
            LinearLayout root = design.vertical();
            root.setPadding(design.dp(22), design.dp(22), design.dp(22), design.dp(20));
            root.setBackground(design.solid(AppTheme.CARD, 24, AppTheme.STROKE, 1));

            LinearLayout header = design.horizontal();
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView accent = new ImageView(host);
            // An icon of 0 means unset, so the title is mapped through AppIcons.resource instead.
            accent.setImageResource(icon != 0 ? icon : AppIcons.resource(title));
            accent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            header.addView(accent, new LinearLayout.LayoutParams(design.dp(48), design.dp(48)));
            TextView heading = design.text(title, AppTheme.TEXT, 19, true);
            heading.setMaxLines(3);
            LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            headingLp.leftMargin = design.dp(12);
            headingLp.rightMargin = design.dp(4);
            header.addView(heading, headingLp);
            FrameLayout close = new FrameLayout(host);
            // Stored on the Prompt so that its setCancelable can toggle this control after
            // create().
            dialog.closeAction = close;
            close.setContentDescription("关闭");
            ImageView closeMark = new ImageView(host);
            closeMark.setImageResource(R.drawable.ic_mine_close);
            close.addView(closeMark, new FrameLayout.LayoutParams(design.dp(20), design.dp(20), Gravity.CENTER));
            // Only dismisses. No button listener is called.
            close.setOnClickListener(v -> dialog.dismiss());
            header.addView(close, new LinearLayout.LayoutParams(design.dp(36), design.dp(44)));
            root.addView(header);

            if (!(message == null || message.isEmpty())) {
                TextView body = design.text(message, AppTheme.MUTED, 14, false);
                body.setLineSpacing(design.dp(4), 1.12f);
                add(root, body, 16, design);
            }
            if (custom != null) add(root, custom, 16, design);

            if (items != null) {
                for (int index = 0; index < items.length; index++) {
                    // The loop index is copied into an effectively final local so that each row's
                    // lambda captures its own position.
                    int choice = index;
                    LinearLayout row = design.horizontal();
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setMinimumHeight(design.dp(54));
                    row.setPadding(design.dp(12), design.dp(8), design.dp(12), design.dp(8));
                    row.setBackground(design.solid(AppTheme.FIELD_BG, 12, Color.TRANSPARENT, 0));
                    row.addView(design.text(items[choice], AppTheme.TEXT, 14, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    // Multi-choice rows toggle and keep the dialog open. Plain rows dismiss it and
                    // then report the tapped index.
                    if (checked != null) {
                        CheckBox box = new CheckBox(host);
                        box.setContentDescription(items[choice]);
                        box.setChecked(checked[choice]);
                        box.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                                new int[]{AppTheme.BRAND, AppTheme.FAINT}));
                        // The row alone takes taps, so the array, the box and the description
                        // change together. The box is also hidden from accessibility because the
                        // row's description already states the checked state.
                        box.setClickable(false);
                        box.setFocusable(false);
                        box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        row.addView(box);
                        row.setContentDescription(items[choice] + (checked[choice] ? "，已选择" : "，未选择"));
                        // Flips the array entry, updates the box and description, then passes the
                        // new state to onMulti. For example, tapping row 2 while it is false sets
                        // checked[2] to true and calls onClick(dialog, 2, true).
                        row.setOnClickListener(v -> {
                            checked[choice] = !checked[choice];
                            box.setChecked(checked[choice]);
                            row.setContentDescription(items[choice] + (checked[choice] ? "，已选择" : "，未选择"));
                            if (onMulti != null) onMulti.onClick(dialog, choice, checked[choice]);
                        });
                    } else {
                        row.addView(MineIcons.icon(host, "展开"), new LinearLayout.LayoutParams(design.dp(22), design.dp(22)));
                        row.setOnClickListener(v -> {
                            // Dismisses before calling the listener, so the listener may open
                            // another dialog.
                            dialog.dismiss();
                            if (onItem != null) onItem.onClick(dialog, choice);
                        });
                    }
                    design.applyPressScale(row);
                    add(root, row, 8, design);
                }
            }

            // The neutral button gets its own full-width line above the negative and positive
            // pair.
            if (neutral != null) add(root, button(design, dialog, neutral, DialogInterface.BUTTON_NEUTRAL, onNeutral, false), 16, design);
            if (positive != null || negative != null) {
                LinearLayout buttons = design.horizontal();
                buttons.setGravity(Gravity.CENTER_VERTICAL);
                if (negative != null) {
                    Button cancel = button(design, dialog, negative, DialogInterface.BUTTON_NEGATIVE, onNegative, false);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                    // Both buttons have weight 1 and split the width. The 10dp gap is added only
                    // when both are present; a lone button fills the row.
                    if (positive != null) lp.rightMargin = design.dp(10);
                    buttons.addView(cancel, lp);
                }
                if (positive != null) {
                    buttons.addView(button(design, dialog, positive, DialogInterface.BUTTON_POSITIVE, onPositive, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                }
                add(root, buttons, 20, design);
            }

            ScrollView scaffold = new ScrollView(host) {
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    // Caps height at 82% of the screen. On a 2000px-tall display the limit is
                    // 1640px. A spec size of 0, as sent for unspecified height, is replaced by the
                    // limit; otherwise the smaller of the two is used. AT_MOST lets short content
                    // wrap and taller content scroll.
                    int viewportLimit = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
                    int constrained = View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(heightSpec) > 0
                            ? View.MeasureSpec.getSize(heightSpec) : viewportLimit, viewportLimit), View.MeasureSpec.AT_MOST);
                    super.onMeasure(widthSpec, constrained);
                }
            };
            // Keeps the card at its own wrapped height instead of stretching it to the viewport.
            scaffold.setFillViewport(false);
            scaffold.setVerticalScrollBarEnabled(false);
            scaffold.addView(root);
            dialog.setContentView(scaffold);
            return dialog;
        }

        Prompt show() { Prompt dialog = create(); dialog.show(); return dialog; }

        /**
         * Registers the button in the Prompt's map under its DialogInterface constant, so
         * getButton can find it. A click dismisses the dialog and then calls the listener with
         * that constant.
         */
        private Button button(NativeDesign design, Prompt dialog, String label, int which, OnClickListener listener, boolean primary) {
            Button button = primary ? design.primary(label) : design.outline(label);
            button.setMinHeight(design.dp(48));
            // Sets both the TextView and the View minimum, since the larger of the two applies.
            button.setMinimumHeight(design.dp(48));
            button.setTextSize(14);
            button.setPadding(design.dp(12), design.dp(12), design.dp(12), design.dp(12));
            dialog.buttons.put(which, button);
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) listener.onClick(dialog, which);
            });
            return button;
        }

        /**
         * Every section is full width, with spacing given only by its top margin in dp.
         */
        private void add(LinearLayout parent, View child, int topDp, NativeDesign design) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.topMargin = design.dp(topDp);
            parent.addView(child, lp);
        }
    }

    /** Dialog with app window sizing and access to its action buttons. */
    static final class Prompt extends Dialog {
        /**
         * Keyed by DialogInterface.BUTTON_* constants. getButton returns null for a button the
         * builder never created.
         */
        private final Map<Integer, Button> buttons = new HashMap<>();
        private View closeAction;

        Prompt(Activity activity) {
            super(activity, R.style.AppDialogTheme);
            // Must run before any content is set, which is why it sits in the constructor.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Button getButton(int which) { return buttons.get(which); }

        @Override public void setCancelable(boolean flag) {
            super.setCancelable(flag);
            // closeAction is null until Builder.create() assigns it, so before that only the base
            // behaviour applies.
            if (closeAction != null) closeAction.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

        @Override public void show() {
            // The window and its decor exist only after super.show(), so sizing follows it and is
            // reapplied on each show.
            super.show();
            Window window = getWindow();
            if (window != null) {
                // Width is the smaller of 380dp and the screen width minus 40dp. At density 2.0 on
                // a 720px-wide screen, that is min(760, 720 − 80) = 640px.
                int maxWidth = Math.min(Math.round(380 * getContext().getResources().getDisplayMetrics().density),
                        getContext().getResources().getDisplayMetrics().widthPixels
                                - Math.round(40 * getContext().getResources().getDisplayMetrics().density));
                // A transparent window background lets the card's rounded, stroked background be
                // the visible edge.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(maxWidth, WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
                // Resizes the window when the keyboard opens, so the inner ScrollView can keep
                // inputs in a custom view reachable.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Clears decor padding so the theme adds no inset around the card.
                window.getDecorView().setPadding(0, 0, 0, 0);
            }
        }
    }
}
