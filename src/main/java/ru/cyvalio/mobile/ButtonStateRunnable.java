/*
 * Binds the arguments of MainActivity.updateButtonState so the refresh can be passed around as a
 * Runnable; each run repeats the same call with the same captured references.
 */
package ru.cyvalio.mobile;

import android.widget.Button;
import android.widget.LinearLayout;

public final class ButtonStateRunnable implements Runnable {
    public final MainActivity activity;
    public final Button[] buttons;
    public final String domain;
    public final String chatId;
    public final LinearLayout composer;

    public ButtonStateRunnable(
            MainActivity activity,
            Button[] buttons,
            String domain,
            String chatId,
            LinearLayout composer) {
        this.activity = activity;
        this.buttons = buttons;
        this.domain = domain;
        this.chatId = chatId;
        this.composer = composer;
    }

    public final void run() {
        MainActivity.updateButtonState(activity, buttons, domain, chatId, composer);
    }
}
