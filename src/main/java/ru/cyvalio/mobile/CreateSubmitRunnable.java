/*
 * Holds the arguments of one create submission and passes them to MainActivity.submitCreate on
 * each run, so the submit can be queued as a Runnable without other state.
 */
package ru.cyvalio.mobile;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class CreateSubmitRunnable implements Runnable {
    public final MainActivity activity;
    public final GroupChats.CreateDraft draft;
    public final TextView view;
    public final LinearLayout layout;
    public final EditText text;
    public final String domain;
    /**
     * Raw List as given to the constructor; its elements are not checked or copied here.
     */
    public final List peerIds;

    public CreateSubmitRunnable(
            MainActivity activity,
            GroupChats.CreateDraft draft,
            TextView view,
            LinearLayout layout,
            EditText text,
            String domain,
            List peerIds) {
        this.activity = activity;
        this.draft = draft;
        this.view = view;
        this.layout = layout;
        this.text = text;
        this.domain = domain;
        this.peerIds = peerIds;
    }

    @Override
    public final void run() {
        MainActivity.submitCreate(activity, draft, view, layout, text, domain, peerIds);
    }
}
