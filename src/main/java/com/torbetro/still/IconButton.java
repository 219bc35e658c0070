package com.torbetro.still;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

/**
 * A round transport button. The art is a placeholder: a solid circle in the app's colours (mint
 * for the primary one) with the icon's word on it.
 */
final class IconButton extends Button {
    IconButton(Context context, String icon, boolean primary, Runnable action) {
        super(context);
        setAllCaps(false); setTextSize(11); setPadding(0, 0, 0, 0);
        setMinWidth(0); setMinimumWidth(0); setMinHeight(0); setMinimumHeight(0);
        setStateListAnimator(null); setBackgroundTintList(null);
        setTextColor(primary ? 0xFF062518 : Ui.TEXT);
        setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33000000 : 0x338FF5BD),
                Ui.shape(context, primary ? Ui.MINT : Ui.CARD, 29, primary ? 0 : Ui.BORDER), null));
        setOnClickListener(view -> action.run());
        icon(icon);
    }

    void icon(String name) { setText(name); }
}
