/*
 * Drives every public call of CredentialAutofill under Robolectric the way Unity would, statically
 * and with UnityPlayer.currentActivity pointing at an activity whose content is a FrameLayout
 * around a focusable SurfaceView. setUp builds that layout and resets the static state each test
 * depends on: the receiver name, the context fields and the recorded autofill calls; tearDown
 * takes every field off so none carries into the next test. Fields are found as direct children by
 * their slot id, messages to Unity are read back from the log under tag "Unity", and autofill
 * announcements are captured by a shadow registered through @Config.
 */
package com.calvira.arcogram;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAutofillManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Each job is driven as Unity drives it: static calls with UnityPlayer.currentActivity set to an
// activity laid out like Unity's player. What Unity received is read from the stand-in's log.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CredentialAutofillTest.RecordingAutofillManager.class)
public class CredentialAutofillTest {

    private static final String SENT = "Login.OnCredentialAutofillText: ";
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    private static final int GREY = 0xFF808080;

    private Activity activity;
    private FrameLayout player;

    // Records what the autofill manager is told, by field id.
    @Implements(AutofillManager.class)
    public static class RecordingAutofillManager extends ShadowAutofillManager {
        /**
         * Static and so shared by every test; setUp clears it. The casts below assume only
         * CredentialEditText views are announced.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void notifyViewEntered(View view) {
            calls.add("entered " + ((CredentialAutofill.CredentialEditText) view).slot.id);
        }

        @Implementation
        protected void requestAutofill(View view) {
            calls.add("requested " + ((CredentialAutofill.CredentialEditText) view).slot.id);
        }
    }

    @Before
    public void setUp() {
        // A fresh activity and player per test; currentContext is cleared so only currentActivity
        // can supply the activity unless a test sets it.
        activity = Robolectric.setupActivity(Activity.class);
        player = unityPlayer(activity);
        UnityPlayer.currentActivity = activity;
        UnityPlayer.currentContext = null;
        // Restores the receiver that configureNamesTheReceiverAndNullDropsChanges changes to Menu
        // and to null.
        CredentialAutofill.configure("Login");
        RecordingAutofillManager.calls.clear();
    }

    @After
    public void tearDown() {
        // Takes every field off at once; aFieldFromAnEarlierActivityIsRebuilt shows fields outlive
        // their activity, so without this the next test's upsert of id 1 would meet this test's
        // field.
        CredentialAutofill.hideAllNow();
    }

    // Unity's player: a FrameLayout holding the game's SurfaceView, which takes key input.
    private static FrameLayout unityPlayer(Activity activity) {
        // The surface sits at index 0 and fills the player, so later fields are added after it as
        // siblings and keep their frame at scale 1, offset 0.
        FrameLayout player = new FrameLayout(activity);
        SurfaceView game = new SurfaceView(activity);
        game.setFocusable(true);
        player.addView(game, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(player);
        return player;
    }

    /**
     * Fixed frame and size 10, returning upsert's answer: 1 when a field is placed, 0 when not.
     */
    private static int upsert(int id, String hint, String inputType, String text) {
        return CredentialAutofill.upsert(id, hint, inputType, text, "Placeholder",
                40, 200, 600, 80, WHITE, BLACK, GREY, 10);
    }

    /**
     * Searches direct children only, so a test that places the surface in another parent passes
     * that parent; null means no field with that id.
     */
    private static CredentialAutofill.CredentialEditText field(ViewGroup player, int id) {
        for (int index = 0; index < player.getChildCount(); index += 1) {
            View child = player.getChildAt(index);
            if (child instanceof CredentialAutofill.CredentialEditText
                    && ((CredentialAutofill.CredentialEditText) child).slot.id == id) {
                return (CredentialAutofill.CredentialEditText) child;
            }
        }
        return null;
    }

    /**
     * Message text of every Log under tag "Unity", in the order it was sent.
     */
    private static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Robolectric's record of whether soft input was last shown or hidden.
     */
    private boolean keyboardUp() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void configureNamesTheReceiverAndNullDropsChanges() {
        upsert(1, "username", "text", "");
        CredentialAutofill.configure("Menu");
        // Only typing after configure("Menu") is sent, to Menu; the "b" after configure(null)
        // sends nothing, and the empty text upsert set is not sent either.
        field(player, 1).getText().append("a");
        CredentialAutofill.configure(null);
        field(player, 1).getText().append("b");
        assertEquals(Arrays.asList("Menu.OnCredentialAutofillText: 1\u001Ea"), received());
    }

    @Test
    public void upsertPlacesAStyledFieldOverTheUnityField() {
        assertEquals(1, upsert(1, "emailAddress", "textEmailAddress", "a@b.c"));
        CredentialAutofill.CredentialEditText edit = field(player, 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(Arrays.asList(40, 200, 600, 80),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals("a@b.c", edit.getText().toString());
        assertEquals("Placeholder", edit.getHint().toString());
        // 10 at scale 1 is raised to the 12 px floor.
        assertEquals(12f, edit.getTextSize(), 0f);
        // textEmailAddress becomes the text class with the email variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        assertArrayEquals(new String[] {"emailAddress"}, edit.getAutofillHints());
        // Text that came from Unity is not sent back.
        assertTrue(received().isEmpty());
    }

    @Test
    public void upsertAnswersZeroWithoutAnActivityOrAFrame() {
        // Width 0, then height 0, give 0; so does no activity at all.
        assertEquals(0, CredentialAutofill.upsert(1, "", "text", "", "", 0, 0, 0, 80, WHITE, BLACK, GREY, 10));
        assertEquals(0, CredentialAutofill.upsert(2, "", "text", "", "", 0, 0, 600, 0, WHITE, BLACK, GREY, 10));
        UnityPlayer.currentActivity = null;
        assertEquals(0, upsert(3, "", "text", ""));
        // Only the game surface is left: none of the three calls added a view.
        assertEquals(1, player.getChildCount());
    }

    @Test
    public void theActivityIsFoundThroughCurrentContextWrappers() {
        UnityPlayer.currentActivity = null;
        UnityPlayer.currentContext = RuntimeEnvironment.getApplication();
        // An application context is no activity, so nothing is found and nothing is placed.
        assertEquals(0, upsert(1, "", "text", ""));
        // Two wrapper layers over the activity are unwrapped until the activity is reached.
        UnityPlayer.currentContext = new ContextWrapper(new ContextWrapper(activity));
        assertEquals(1, upsert(1, "", "text", ""));
        assertTrue(field(player, 1) != null);
    }

    @Test
    public void fieldsFollowTheLargestSurfaceScaledFromItsBuffer() {
        // A buffer of 100x50 shown in a view of 200x100 at (30, 10): scale 2, plus that offset.
        SurfaceView game = new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                // Only getSurfaceFrame is given an answer, a 100 by 50 buffer, so the scale comes
                // from this buffer against the view's size.
                return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                        new Class<?>[] {SurfaceHolder.class},
                        (holder, method, args) -> "getSurfaceFrame".equals(method.getName())
                                ? new Rect(0, 0, 100, 50) : null);
            }
        };
        FrameLayout root = new FrameLayout(activity);
        // 200 by 100 over 100 by 50 gives scale 2 on both axes, with origin (30, 10).
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(200, 100);
        frame.leftMargin = 30;
        frame.topMargin = 10;
        FrameLayout gameParent = new FrameLayout(activity);
        gameParent.addView(game, frame);
        root.addView(gameParent);
        // A smaller surface elsewhere is not the game's.
        FrameLayout overlay = new FrameLayout(activity);
        overlay.addView(new SurfaceView(activity), new FrameLayout.LayoutParams(20, 20));
        root.addView(overlay);
        activity.setContentView(root);
        // Runs layout so the surfaces have sizes to compare and scale against.
        shadowOf(activity.getMainLooper()).idle();

        // Traced: left 10*2+30=50, top 5*2+10=20, width 40*2=80, height 20*2=40, text size
        // 20*2=40.
        CredentialAutofill.upsert(1, "", "text", "", "", 10, 5, 40, 20, WHITE, BLACK, GREY, 20);
        // The field is added beside the chosen surface, in gameParent, not in root.
        CredentialAutofill.CredentialEditText edit = field(gameParent, 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(Arrays.asList(50, 20, 80, 40),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(40f, edit.getTextSize(), 0f);

        // setFrame moves the same view: 0*2+30=30, 0*2+10=10, and 10*2=20 both ways.
        CredentialAutofill.setFrame(1, 0, 0, 10, 10);
        assertSame(edit, field(gameParent, 1));
        params = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(Arrays.asList(30, 10, 20, 20),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void keyboardTypesAndAutofillHints() {
        upsert(1, "password", "textPassword", "");
        upsert(2, "password", "textVisiblePassword", "");
        upsert(3, "oneTimeCode", "number", "");
        // Password types gain NO_SUGGESTIONS; "number" stays in the text class rather than
        // becoming a number keyboard, also without suggestions; oneTimeCode is handed to autofill
        // as smsOTPCode.
        int text = InputType.TYPE_CLASS_TEXT;
        assertEquals(text | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                field(player, 1).getInputType());
        assertEquals(text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                field(player, 2).getInputType());
        assertEquals(text | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field(player, 3).getInputType());
        assertArrayEquals(new String[] {"smsOTPCode"}, field(player, 3).getAutofillHints());
    }

    @Test
    public void setTextFromUnityIsNotEchoed() {
        upsert(1, "username", "text", "");
        // The queued form shows its text by the next line here without idling the looper; neither
        // form is echoed to Unity.
        CredentialAutofill.setText(1, "queued");
        assertEquals("queued", field(player, 1).getText().toString());
        CredentialAutofill.setTextNow(1, "now");
        assertEquals("now", field(player, 1).getText().toString());
        // The same text again keeps the user's cursor.
        field(player, 1).setSelection(1);
        CredentialAutofill.setTextNow(1, "now");
        assertEquals(1, field(player, 1).getSelectionEnd());
        assertTrue(received().isEmpty());
    }

    @Test
    public void setPasswordVisibleKeepsTextAndHint() {
        upsert(1, "password", "textPassword", "secret");
        CredentialAutofill.CredentialEditText edit = field(player, 1);
        CredentialAutofill.setPasswordVisible(1, true);
        // Visible means no transformation method; hidden restores PasswordTransformationMethod,
        // and the text survives both ways.
        assertNull(edit.getTransformationMethod());
        assertEquals("secret", edit.getText().toString());
        // Android adds its own hint to password fields.
        assertTrue(Arrays.asList(edit.getAutofillHints()).contains("password"));
        CredentialAutofill.setPasswordVisible(1, false);
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("secret", edit.getText().toString());
        assertTrue(received().isEmpty());
    }

    @Test
    public void setPlaceholderChangesTheHint() {
        upsert(1, "username", "text", "");
        CredentialAutofill.setPlaceholder(1, "Name");
        assertEquals("Name", field(player, 1).getHint().toString());
        // A null placeholder shows as an empty hint.
        CredentialAutofill.setPlaceholderNow(1, null);
        assertEquals("", field(player, 1).getHint().toString());
    }

    @Test
    public void removeTakesOneFieldOff() {
        upsert(1, "username", "text", "");
        upsert(2, "password", "textPassword", "");
        CredentialAutofill.remove(1);
        assertNull(field(player, 1));
        assertTrue(field(player, 2) != null);
    }

    @Test
    public void hideAllTakesEveryFieldOffAndHidesTheKeyboard() {
        upsert(1, "username", "text", "");
        CredentialAutofill.focus(1);
        // hideAll also hides the keyboard that focus raised; hideAllNow clears later fields as
        // well.
        CredentialAutofill.hideAll();
        assertNull(field(player, 1));
        assertFalse(keyboardUp());
        upsert(2, "password", "textPassword", "");
        CredentialAutofill.hideAllNow();
        assertNull(field(player, 2));
    }

    @Test
    public void focusFocusesTheFieldWithTheKeyboardUp() {
        upsert(1, "username", "text", "");
        // An id with no field is ignored: nothing is focused, no keyboard, no exception.
        CredentialAutofill.focus(7);
        assertFalse(field(player, 1).hasFocus());
        assertFalse(keyboardUp());
        CredentialAutofill.focus(1);
        assertTrue(field(player, 1).hasFocus());
        assertTrue(keyboardUp());
    }

    @Test
    public void typingIsSentToUnity() {
        upsert(1, "username", "text", "");
        // A fresh EditorInfo is enough to get the field's connection; one commit of three letters
        // gives one message with all of them.
        InputConnection typing = field(player, 1).onCreateInputConnection(new EditorInfo());
        typing.commitText("ann", 1);
        assertEquals(Arrays.asList(SENT + "1\u001Eann"), received());
    }

    @Test
    public void autofillIsSentToUnityEvenDuringAnUpsert() {
        upsert(1, "password", "textPassword", "");
        CredentialAutofill.CredentialEditText edit = field(player, 1);
        // Marks the slot as mid-update from Unity, which is what keeps upserted text from being
        // sent; autofill still goes out.
        edit.slot.fromUnity = true;
        edit.autofill(AutofillValue.forText("saved"));
        assertEquals("saved", edit.getText().toString());
        assertEquals(Arrays.asList(SENT + "1\u001Esaved"), received());
    }

    @Test
    public void keyboardDoneReleasesTheFieldAndOtherActionsDoNot() {
        upsert(1, "username", "text", "");
        CredentialAutofill.focus(1);
        // Search leaves focus and keyboard as they are; only Done releases.
        field(player, 1).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(keyboardUp());
        field(player, 1).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(field(player, 1).hasFocus());
        assertFalse(keyboardUp());
    }

    @Test
    public void aFocusedFieldIsAnnouncedToAutofillOnceShown() {
        // The manager starts disabled under Robolectric, so focusing and idling record nothing.
        AutofillManager manager = activity.getSystemService(AutofillManager.class);
        upsert(1, "username", "text", "");
        upsert(2, "password", "textPassword", "");
        upsert(3, "newPassword", "textPassword", "");
        CredentialAutofill.focus(1);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(RecordingAutofillManager.calls.isEmpty());

        shadowOf(manager).setEnabled(true);
        // Announcements wait for the looper: after idling, 2 was entered and asked for autofill, 1
        // only entered, and 3, taken off first, got neither.
        CredentialAutofill.focus(2);
        CredentialAutofill.focus(1);
        CredentialAutofill.focus(3);
        // Removed before the check runs: not on screen, so not announced.
        CredentialAutofill.remove(3);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList("entered 2", "requested 2", "entered 1"), RecordingAutofillManager.calls);
    }

    @Test
    public void aFieldFromAnEarlierActivityIsRebuilt() {
        // Upserting id 1 under a new activity detaches the old view and builds a new one in the
        // new player with the new text.
        upsert(1, "username", "text", "old");
        CredentialAutofill.CredentialEditText old = field(player, 1);
        Activity next = Robolectric.setupActivity(Activity.class);
        FrameLayout nextPlayer = unityPlayer(next);
        UnityPlayer.currentActivity = next;
        upsert(1, "username", "text", "new");
        assertNull(old.getParent());
        assertEquals("new", field(nextPlayer, 1).getText().toString());
    }

    @Test
    public void runGuardedLogsAFailureInsteadOfThrowing() {
        // runGuarded swallows what the block throws and logs it at WARN under tag
        // "CredentialAutofill", with the throwable attached.
        CredentialAutofill.runGuarded(() -> {
            throw new IllegalStateException("broken");
        });
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("CredentialAutofill").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("broken", item.throwable.getMessage());
    }
}
