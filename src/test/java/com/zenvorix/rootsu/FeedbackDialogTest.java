/*
 * Drives the FeedbackDialog that MainActivity shows once set up. rate() finds the dialog among the
 * shown dialogs, checks its starting rating of 3, sets a new rating and presses submit. A high
 * rating must start an ACTION_VIEW intent for the store page and close the dialog. A low one must
 * start nothing, reveal the text box, and after send lead to a chooser that wraps an email
 * carrying the typed text.
 */
package com.zenvorix.rootsu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {
    /**
     * Built as a field, so each test gets a fresh, resumed MainActivity before it runs, which
     * tearDown destroys.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();

    @After
    public void tearDown() {
        controller.destroy();
    }

    private FeedbackDialog rate(float stars) {
        FeedbackDialog dialog = null;
        // The last FeedbackDialog in the list wins; if none was shown, dialog stays null and the
        // findViewById below throws NullPointerException.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof FeedbackDialog) {
                dialog = (FeedbackDialog) shown;
            }
        }
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        // Three stars is the starting rating the screen gives the dialog; a delta of 0 demands an
        // exact match.
        assertEquals(3f, ratingBar.getRating(), 0f);
        ratingBar.setRating(stars);
        // Submit reads the rating just set, so 5 and 2 must fall on either side of the screen's
        // threshold.
        dialog.findViewById(R.id.submitButton).performClick();
        return dialog;
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void highRatingOpensTheStorePage() {
        FeedbackDialog dialog = rate(5f);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"), store.getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lowRatingSendsWrittenFeedbackByEmail() {
        FeedbackDialog dialog = rate(2f);
        // Below the threshold, submit only swaps views, so no activity has started yet.
        assertEquals(null, nextStarted());
        EditText feedbackText = dialog.findViewById(R.id.feedbackText);
        assertEquals(View.VISIBLE, feedbackText.getVisibility());
        feedbackText.setText("crashes");
        dialog.findViewById(R.id.sendButton).performClick();

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent is read from the chooser's EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"feedback@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for Rootsu", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("crashes", email.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());
    }
}
