/*
 * Checks the post dialog opened from the action_like menu item. With a current access token, the
 * apply button posts the typed text to the feed that GraphRequest keeps, shows the post_done toast
 * and closes the dialog. Without a token it shows post_failed, adds nothing and closes. Cancel
 * also closes the dialog, and so does dismissing it while a post is still pending. openDialog is
 * the shared way in, and signOut clears the static token after each test so that no token set in
 * one test carries over to the next.
 */
package com.belteren.postil.ui.fragments;

import android.widget.EditText;

import com.belteren.postil.PostilTestCase;
import com.belteren.postil.R;
import com.belteren.postil.ui.MainActivity;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SpreadFragmentTest extends PostilTestCase {

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static SpreadFragment openDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_like);
        idle();
        // Gives null if no fragment was added under POST_DIALOG, so the callers' getView() calls
        // would then throw.
        return (SpreadFragment) activity.getSupportFragmentManager().findFragmentByTag(SpreadFragment.POST_DIALOG);
    }

    @Test
    public void postSendsTheTypedTextWhenSignedIn() {
        // A bare new token is enough, because GraphRequest only checks that the token is not null.
        AccessToken.setCurrentAccessToken(new AccessToken());
        MainActivity activity = startApp();
        SpreadFragment dialog = openDialog(activity);
        EditText text = (EditText) dialog.getView().findViewById(R.id.post_edittext);
        assertEquals(string(R.string.post_message), text.getHint().toString());

        text.setText("Great app");
        dialog.getView().findViewById(R.id.post_apply).performClick();
        // GraphRequest posts its callback to the main looper, so the toast and the dismissal can
        // only be seen after this wait.
        idle();
        // The feed is static, so the newest entry is this post even if earlier tests left posts
        // behind.
        assertEquals("Great app", GraphRequest.getFeed().get(GraphRequest.getFeed().size() - 1).getString("message"));
        assertEquals(string(R.string.post_done), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SpreadFragment.POST_DIALOG));
    }

    @Test
    public void postFailsWhenSignedOutAndCancelOrBackCloses() {
        MainActivity activity = startApp();
        // Counting first means posts left by other tests in the shared feed don't affect the check
        // below.
        int posts = GraphRequest.getFeed().size();
        openDialog(activity).getView().findViewById(R.id.post_apply).performClick();
        idle();
        assertEquals(string(R.string.post_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(posts, GraphRequest.getFeed().size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SpreadFragment.POST_DIALOG));

        openDialog(activity).getView().findViewById(R.id.post_cancel).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SpreadFragment.POST_DIALOG));

        // back while the post is pending: the dialog is dismissed and its fragment detached before the answer
        SpreadFragment pending = openDialog(activity);
        pending.getView().findViewById(R.id.post_apply).performClick();
        // Calling onDismiss right after the click stands in for a back press, so the request's
        // answer arrives after the fragment is gone.
        pending.onDismiss(pending.getDialog());
        // Commits the removal at once, so the fragment is detached before idle() delivers the
        // pending answer.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SpreadFragment.POST_DIALOG));
    }
}
