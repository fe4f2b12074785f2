/*
 * Captures the arguments of one thread send and forwards them unchanged to
 * MainActivity.sendThreadText when run, so the send can be posted or scheduled as a plain
 * Runnable. All fields are final and set once in the constructor, and each run repeats the same
 * call with the same references.
 */
package ru.cyvalio.mobile;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class ThreadSendRunnable implements Runnable {
    public final MainActivity activity;
    public final GroupChats.ThreadDraft draft;
    public final TextView feedback;
    public final EditText text;
    public final Button[] buttons;
    public final String domain;
    public final GroupChats.Summary summary;
    public final String chatId;
    /**
     * Refreshes the chat's buttons; passed through as the last argument of sendThreadText.
     */
    public final Runnable refresh;

    public ThreadSendRunnable(
            MainActivity activity,
            GroupChats.ThreadDraft draft,
            TextView feedback,
            EditText text,
            Button[] buttons,
            String domain,
            GroupChats.Summary summary,
            String chatId,
            Runnable refresh) {
        this.activity = activity;
        this.draft = draft;
        this.feedback = feedback;
        this.text = text;
        this.buttons = buttons;
        this.domain = domain;
        this.summary = summary;
        this.chatId = chatId;
        this.refresh = refresh;
    }

    @Override
    public final void run() {
        MainActivity.sendThreadText(
                activity, draft, feedback, text, buttons,
                domain, summary, chatId, refresh);
    }
}
