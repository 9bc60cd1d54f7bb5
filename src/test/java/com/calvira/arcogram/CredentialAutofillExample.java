/*
 * Runs one sign-in through CredentialAutofill in a Robolectric activity laid out like Unity's
 * player and prints the outcome. Order matters: the activity and UnityPlayer.currentActivity come
 * first, then the receiver name, then both fields, because focus, typing and autofill act on views
 * that upsert has already added.
 */
package com.calvira.arcogram;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

// Does Unity's part for a sign-in screen: an email field and a password field over the game's
// surface. Run it with: mvn -q test -Dtest=CredentialAutofillExample
// Each message that Unity receives is printed as "Unity: <GameObject>.<method>: <id>\u001E<text>".
@RunWith(RobolectricTestRunner.class)
public class CredentialAutofillExample {

    @Test
    public void signIn() {
        // Unity's player: a FrameLayout holding the game's SurfaceView, which takes key input.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Prints every Log call, including the messages logged under tag "Unity".
        ShadowLog.stream = System.out;
        FrameLayout player = new FrameLayout(activity);
        SurfaceView game = new SurfaceView(activity);
        game.setFocusable(true);
        player.addView(game, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(player);
        // upsert looks up its activity here and answers 0, adding nothing, when there is none.
        UnityPlayer.currentActivity = activity;

        CredentialAutofill.configure("LoginScreen");
        // Lands at 40, 200, 600 by 80 unchanged, as the surface fills the player at scale 1.
        CredentialAutofill.upsert(1, "emailAddress", "textEmailAddress", "", "Email",
                40, 200, 600, 80, 0xFFFFFFFF, 0xFF202020, 0xFF808080, 32);
        CredentialAutofill.upsert(2, "password", "textPassword", "", "Password",
                40, 320, 600, 80, 0xFFFFFFFF, 0xFF202020, 0xFF808080, 32);

        CredentialAutofill.focus(1);
        CredentialAutofill.CredentialEditText email =
                (CredentialAutofill.CredentialEditText) player.findFocus();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        System.out.println("focused field: " + email.slot.id
                + ", keyboard up: " + shadowOf(keyboard).isSoftInputVisible());

        // The player types the address, as the keyboard does.
        InputConnection typing = email.onCreateInputConnection(new EditorInfo());
        typing.commitText("player@example.com", 1);

        // The player picks a saved password, which Android's autofill fills in. The field upserted
        // last is on top.
        CredentialAutofill.CredentialEditText password =
                (CredentialAutofill.CredentialEditText) player.getChildAt(player.getChildCount() - 1);
        password.autofill(AutofillValue.forText("correct horse"));

        // Done on the keyboard releases the field.
        typing.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done went through the email field's connection, so it is email that should report no
        // focus, with the keyboard down.
        System.out.println("after Done: email focused: " + email.hasFocus()
                + ", keyboard up: " + shadowOf(keyboard).isSoftInputVisible());
    }
}
