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
    public final TextView feedback;
    public final LinearLayout form;
    public final EditText title;
    public final String domain;
    /**
     * The picked contacts as given to the constructor; they are not copied here.
     */
    public final List<String> peerIds;

    public CreateSubmitRunnable(
            MainActivity activity,
            GroupChats.CreateDraft draft,
            TextView feedback,
            LinearLayout form,
            EditText title,
            String domain,
            List<String> peerIds) {
        this.activity = activity;
        this.draft = draft;
        this.feedback = feedback;
        this.form = form;
        this.title = title;
        this.domain = domain;
        this.peerIds = peerIds;
    }

    @Override
    public final void run() {
        MainActivity.submitCreate(activity, draft, feedback, form, title, domain, peerIds);
    }
}
