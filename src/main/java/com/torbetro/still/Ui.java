/*
 * Builds the app's look in code: shared colour constants, dp conversion, rounded backgrounds,
 * styled buttons and dialogs that sit at the bottom of the screen. sheet wraps a caller's content
 * column in a panel with a grip bar and a bold title. options, message and confirm each build that
 * content, pass it through sheet, then show the dialog and set its window size to full width and
 * content height. Every button closes its dialog before it runs the caller's callback.
 */
package com.torbetro.still;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class Ui {
    static final int BG = 0xFF0E1714, CARD = 0xFF192620, BORDER = 0xFF34483E, MINT = 0xFF92F0C1;
    static final int TEXT = 0xFFEFF8F2, MUTED = 0xFFA6B8AD;

    /**
     * Rounds to whole pixels; at density 2.75 a value of 12 gives 33.
     */
    static int dp(Context context, float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }
    /**
     * The radius is given in dp; a border of 0 means no stroke, so colour value 0 cannot be used
     * as a border.
     */
    static GradientDrawable shape(Context context, int fill, int radius, int border) {
        var shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(context, radius));
        if (border != 0) shape.setStroke(dp(context, 1), border);
        return shape;
    }
    static void surface(View view, int fill, int radius, int border) {
        view.setBackground(shape(view.getContext(), fill, radius, border));
    }
    static Button button(Context context, String label, Runnable action) {
        var control = new Button(context); control.setText(label); control.setAllCaps(false); control.setTextSize(14);
        control.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); control.setTextColor(TEXT);
        // setMinHeight sets the text view's 48dp minimum, while setMinimumHeight clears the
        // separate View-level minimum.
        control.setMinHeight(dp(context, 48)); control.setMinimumHeight(0); control.setMinWidth(0);
        control.setPadding(dp(context, 14), 0, dp(context, 14), 0); control.setStateListAnimator(null);
        // The tint is cleared so the theme does not recolour the custom background that follows.
        control.setBackgroundTintList(null);
        // With a null mask, the ripple is bounded by the rounded card shape.
        control.setBackground(new RippleDrawable(ColorStateList.valueOf(0x338FF5BD), shape(context, CARD, 16, BORDER), null));
        control.setOnClickListener(view -> action.run()); return control;
    }
    static void primary(Button control) { control.setTextColor(0xFF062518); control.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), shape(control.getContext(), MINT, 18, 0), null)); }
    static void selected(Button control, boolean active) {
        // The tag holds the last state applied, so an unchanged state does not rebuild the
        // background; the first call always applies, because a null tag never equals a Boolean.
        if (Boolean.valueOf(active).equals(control.getTag())) return;
        control.setTag(active); control.setSelected(active); control.setTextColor(active ? MINT : TEXT);
        control.setBackground(new RippleDrawable(ColorStateList.valueOf(0x338FF5BD), shape(control.getContext(), active ? 0xFF173E2D : CARD, 14, active ? MINT : BORDER), null));
    }
    static LinearLayout column(Context context) {
        var box = new LinearLayout(context); box.setOrientation(LinearLayout.VERTICAL); return box;
    }
    static TextView text(Context context, String value, int size, int color) {
        var view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setFontFeatureSettings("tnum"); return view;
    }
    /**
     * Panel layout from top to bottom: a 36x4dp grip, the title, then the caller's content with an
     * 18dp top margin.
     */
    static Dialog sheet(Activity activity, String title, LinearLayout content) {
        var dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        var panel = column(activity); panel.setPadding(dp(activity, 22), dp(activity, 12), dp(activity, 22), dp(activity, 24));
        surface(panel, CARD, 26, BORDER);
        var grip = new View(activity); surface(grip, MUTED, 3, 0);
        var gripParams = new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 4));
        gripParams.gravity = Gravity.CENTER; gripParams.bottomMargin = dp(activity, 18); panel.addView(grip, gripParams);
        var heading = text(activity, title, 23, TEXT); heading.setTypeface(null, Typeface.BOLD); panel.addView(heading);
        var contentParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); contentParams.topMargin = dp(activity, 18); panel.addView(content, contentParams);
        dialog.setContentView(panel);
        var window = dialog.getWindow();
        // A transparent window background lets the panel's rounded corners show.
        if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setDimAmount(0.62f); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setGravity(Gravity.BOTTOM); window.setLayout(MATCH_PARENT, WRAP_CONTENT); }
        return dialog;
    }
    /**
     * The chosen option's index goes to choose only after the dialog is dismissed; Cancel and back
     * dismiss it without calling choose.
     */
    static void options(Activity activity, String title, String[] labels, IntConsumer choose) {
        // The content is already inside the panel, so option buttons added to it below still
        // appear.
        var content = column(activity); var dialog = sheet(activity, title, content);
        for (int i = 0; i < labels.length; i++) {
            int choice = i; var option = button(activity, labels[i], () -> { dialog.dismiss(); choose.accept(choice); });
            var params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 54)); params.bottomMargin = dp(activity, 10); content.addView(option, params);
        }
        var cancel = button(activity, "Cancel", dialog::dismiss); surface(cancel, CARD, 14, 0); content.addView(cancel); dialog.show(); dialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
    }
    /**
     * then may be null; it runs only from the action button, not when the dialog is cancelled with
     * back.
     */
    static void message(Activity activity, String title, String body, String button, Runnable then) {
        var content = column(activity); var copy = text(activity, body, 15, MUTED); copy.setLineSpacing(dp(activity, 4), 1);
        content.addView(copy); var dialog = sheet(activity, title, content); var action = button(activity, button, () -> { dialog.dismiss(); if (then != null) then.run(); });
        primary(action); var params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 50)); params.topMargin = dp(activity, 22);
        content.addView(action, params); dialog.show(); dialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
    }
    /**
     * agree must not be null; disagree may be null and runs on the Cancel button or on a cancel
     * such as back, but not both for one press, since dismiss alone does not fire the cancel
     * listener.
     */
    static void confirm(Activity activity, String title, String body, String yes, Runnable agree, Runnable disagree) {
        var content = column(activity); var copy = text(activity, body, 15, MUTED); content.addView(copy);
        var dialog = sheet(activity, title, content);
        var proceed = button(activity, yes, () -> { dialog.dismiss(); agree.run(); }); primary(proceed);
        var proceedParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 50)); proceedParams.topMargin = dp(activity, 20); content.addView(proceed, proceedParams);
        var no = button(activity, "Cancel", () -> { dialog.dismiss(); if (disagree != null) disagree.run(); });
        var noParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 48)); noParams.topMargin = dp(activity, 8); content.addView(no, noParams);
        dialog.setOnCancelListener(d -> { if (disagree != null) disagree.run(); });
        dialog.show(); dialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
    }
}
