/*
 * Mirrors each numbered credential field from the Unity side as a native EditText laid over the
 * Unity SurfaceView, so the Android autofill manager can see and fill it. Public entry points find
 * the current Activity through reflection on UnityPlayer and post their work to the UI thread.
 * upsert creates a Slot, which holds the text watcher and its CredentialEditText, under its id in
 * a shared static map, then styles, configures and places it. Text pushed from Unity is wrapped in
 * the slot's fromUnity flag so the watcher stays silent, while typed or autofilled text is sent
 * back through UnitySendMessage. configure must set a receiver first, or sendText drops every
 * value.
 */
package com.calvira.arcogram;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

// Bridges each Unity credential input to a real Android EditText so the OS offers
// the saved-password suggestion.
//
// The EditTexts are added as children of the Unity surface's parent layout and
// positioned over the matching Unity field.
//
// Two live paths:
//   1. Suggestion / autofill: a chosen suggestion calls autofill(), which fills the
//      EditText and, through the text watcher, sends the value to Unity
//      (OnCredentialAutofillText).
//   2. Manual typing: every keystroke emits OnCredentialAutofillText.

public final class CredentialAutofill {

    private static final String TAG = "CredentialAutofill";
    /**
     * One Slot per id passed from Unity, read and changed by the posted UI-thread lambdas and by
     * the synchronous variants.
     */
    private static final Map<Integer, Slot> fields = new HashMap<>();

    // GameObject that receives the native editor events. Empty until configured.
    private static String receiver = "";
    // Whether the Unity surface has been lowered (see surface()).
    private static boolean surfaceLowered = false;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private CredentialAutofill() {
    }

    /**
     * Prefers UnityPlayer.currentActivity and falls back to currentContext, unwrapping either one
     * to an Activity; null when neither resolves.
     */
    private static Activity activity() {
        Activity activity = unwrap(unityField("currentActivity"));
        if (activity != null) {
            return activity;
        }
        return unwrap(unityField("currentContext"));
    }

    /**
     * Reads a public static field of UnityPlayer by reflection; any failure, including the class
     * not being present, yields null.
     */
    private static Object unityField(String name) {
        try {
            return Class.forName("com.unity3d.player.UnityPlayer").getField(name).get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Follows getBaseContext through the ContextWrapper chain until it reaches an Activity; a
     * non-Context object or a chain that ends without one gives null.
     */
    private static Activity unwrap(Object object) {
        Context context = object instanceof Context ? (Context) object : null;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // Creates or updates the field with the given id on the UI thread. Returns 0 when
    // there is no activity or the frame is empty, 1 otherwise.
    public static int upsert(int id, String hint, String inputType, String text, String placeholderText,
                             int x, int y, int width, int height,
                             int backgroundColor, int textColor, int placeholderColor, int fontSize) {
        // The return value reflects only these checks on the calling thread; the posted work can
        // still stop when no surface is found, and 1 has already been returned.
        Activity activity = activity();
        if (activity == null || width <= 0 || height <= 0) {
            return 0;
        }
        activity.runOnUiThread(() -> {
            try {
                SurfaceView unitySurface = surface(activity);
                if (unitySurface == null) {
                    return;
                }
                Slot slot = fields.get(id);
                // A slot created under an earlier activity is dismissed and replaced, so an
                // EditText is never reused across activities.
                if (slot == null || slot.activity != activity) {
                    if (slot != null) {
                        dismiss(slot);
                    }
                    slot = new Slot(activity, id);
                    fields.put(id, slot);
                }
                CredentialEditText edit = slot.edit;
                // The font size is scaled like the frame, with a floor of 12 px. For example, 20
                // at scale 0.5 gives 10, which is raised to 12.
                int size = Math.max(Math.round(fontSize * scaleY(unitySurface)), 12);

                // The guard is raised across the styling and text calls so the watcher does not
                // echo Unity's own text back to it.
                slot.fromUnity = true;
                edit.setSingleLine(true);
                edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                edit.setBackground(new ColorDrawable(backgroundColor));
                edit.setTextColor(textColor);
                edit.setHintTextColor(placeholderColor);
                edit.setHint(placeholderText != null ? placeholderText : "");
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // Horizontal padding is 45% of the text size: size 20 gives round(9.0) = 9 px on
                // each side.
                int pad = Math.round(size * 0.45f);
                edit.setPadding(pad, 0, pad, 0);
                // DONE is consumed by the editor action listener in Slot, which releases the
                // field; the two flags keep the keyboard from switching to a full-screen editor.
                edit.setImeOptions(EditorInfo.IME_ACTION_DONE
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // Besides the input type, this stores the hint in slot.hint, which
                // offersSavedPassword later reads.
                applyInput(slot, inputType, hint);
                setTextNow(slot, text != null ? text : "");
                slot.fromUnity = false;
                place(slot, unitySurface, x, y, width, height);
            } catch (Throwable t) {
                Log.w(TAG, "upsert failed id=" + id, t);
            }
        });
        return 1;
    }

    /**
     * Posts to the UI thread; an unknown id does nothing and null becomes empty text, set without
     * notifying Unity.
     */
    public static void setText(int id, String text) {
        onUi(() -> {
            Slot slot = fields.get(id);
            if (slot == null) {
                return;
            }
            setTextNow(slot, text != null ? text : "");
        });
    }

    // Moves an existing field to the given frame on the UI thread.
    public static void setFrame(int id, int x, int y, int width, int height) {
        // Same frame checks as upsert, but only repositions a field that already exists; an
        // unknown id is ignored.
        Activity activity = activity();
        if (activity == null || width <= 0 || height <= 0) {
            return;
        }
        activity.runOnUiThread(() -> {
            Slot slot = fields.get(id);
            SurfaceView unitySurface = surface(activity);
            if (slot == null || unitySurface == null) {
                return;
            }
            place(slot, unitySurface, x, y, width, height);
        });
    }

    public static void setPasswordVisible(int id, boolean visible) {
        onUi(() -> {
            Slot slot = fields.get(id);
            if (slot == null) {
                return;
            }
            // Reuses the stored hint, so only masking changes and the autofill hints stay as
            // upsert set them.
            applyInput(slot, visible ? "textVisiblePassword" : "textPassword", slot.hint);
        });
    }

    public static void setPlaceholder(int id, String text) {
        onUi(() -> {
            Slot slot = fields.get(id);
            if (slot == null) {
                return;
            }
            slot.edit.setHint(text != null ? text : "");
        });
    }

    public static void remove(int id) {
        onUi(() -> {
            // Taking the slot out of the map first makes later calls for this id no-ops until
            // upsert recreates it.
            Slot slot = fields.remove(id);
            if (slot != null) {
                dismiss(slot);
            }
        });
    }

    // Removes every field and hides the keyboard, on the UI thread.
    public static void hideAll() {
        onUi(CredentialAutofill::dismissAll);
    }

    // Focuses the field, which announces it to autofill, and shows the keyboard for it.
    public static void focus(int id) {
        onUi(() -> {
            Slot slot = fields.get(id);
            if (slot == null) {
                return;
            }
            // Gaining focus fires the focus listener in Slot, which calls fieldEntered and so
            // announces the field to autofill.
            slot.edit.requestFocus();
            showKeyboard(slot.edit);
        });
    }

    // Synchronous variants: run directly on the calling thread.
    public static void hideAllNow() {
        // These touch views directly, so, as with any Android view call, they belong on the UI
        // thread.
        dismissAll();
    }

    /**
     * Same no-echo path as setText, without posting; unknown ids are ignored.
     */
    public static void setTextNow(int id, String text) {
        Slot slot = fields.get(id);
        if (slot != null) {
            setTextNow(slot, text != null ? text : "");
        }
    }

    public static void setPlaceholderNow(int id, String text) {
        Slot slot = fields.get(id);
        if (slot != null) {
            slot.edit.setHint(text != null ? text : "");
        }
    }

    // Announces a focused field to the autofill manager.
    public static void fieldEntered(CredentialEditText edit) {
        announceAutofill(edit);
    }

    public static void fieldReleased(CredentialEditText edit) {
        release(edit);
    }

    public static void fieldTextChanged(int id, String text) {
        // Forwards the text as if the user typed it, bypassing the fromUnity check.
        sendText(id, text);
    }

    // Sets the GameObject that receives OnCredentialAutofillText messages.
    public static void configure(String object) {
        // Null clears the receiver, which makes sendText drop every value.
        receiver = object != null ? object : "";
    }

    /**
     * Pairs one id with its EditText and serves as that EditText's TextWatcher; fromUnity is the
     * echo guard raised around programmatic edits, and hint keeps the last value given to
     * applyInput.
     */
    public static final class Slot implements TextWatcher {
        final Activity activity;
        final int id;
        final CredentialEditText edit;
        String hint = "";
        boolean fromUnity;

        public Slot(Activity activity, int id) {
            this.activity = activity;
            this.id = id;
            edit = new CredentialEditText(activity, this);
            edit.addTextChangedListener(this);
            // Only IME_ACTION_DONE is consumed, releasing focus and hiding the keyboard; other
            // actions return false so the default handling runs.
            edit.setOnEditorActionListener((view, actionID, event) -> {
                if (actionID != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                fieldReleased(edit);
                return true;
            });
            // Whenever the field gains focus, announce it to the autofill manager again.
            edit.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    fieldEntered(edit);
                }
            });
        }

        // Every change not made from Unity is forwarded to Unity.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Edits made while the guard is raised are dropped here rather than sent.
            if (fromUnity) {
                return;
            }
            sendText(id, editable != null ? editable.toString() : "");
        }

        public boolean offersSavedPassword() {
            // Only these two hints make announceAutofill also call requestAutofill.
            return "password".equals(hint) || "newPassword".equals(hint);
        }
    }

    // EditText that takes autofilled text as a user edit, so it is forwarded to Unity.
    public static final class CredentialEditText extends EditText {
        final Slot slot;

        public CredentialEditText(Context context, Slot slot) {
            super(context);
            this.slot = slot;
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Marked important so the autofill framework includes this view when it builds its
            // request.
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        @Override
        public void autofill(AutofillValue value) {
            // Text values are set with the guard lowered so the watcher forwards them, and the
            // cursor moves to the end; any other value goes to the default EditText handling.
            if (value != null && value.isText()) {
                slot.fromUnity = false;
                setText(value.getTextValue());
                setSelection(length());
                return;
            }
            super.autofill(value);
        }
    }

    private static void setTextNow(Slot slot, String text) {
        // Unchanged text returns early, so the selection and Unity stay untouched. Otherwise the
        // guard is lowered to false afterwards, not restored to its earlier value.
        String current = slot.edit.getText() == null ? "" : slot.edit.getText().toString();
        if (text.equals(current)) {
            return;
        }
        slot.fromUnity = true;
        slot.edit.setText(text);
        slot.edit.setSelection(slot.edit.length());
        slot.fromUnity = false;
    }

    // Configure the field's keyboard and autofill hints, keeping its text and selection.
    // autofillHint() passes the hint through, except "oneTimeCode", which becomes "smsOTPCode".
    private static void applyInput(Slot slot, String inputType, String hint) {
        CredentialEditText edit = slot.edit;
        // Text, selection end and the guard are saved so they can be restored after the type and
        // transformation change.
        String text = edit.getText() == null ? "" : edit.getText().toString();
        int sel = edit.getSelectionEnd();
        boolean fromUnity = slot.fromUnity;
        slot.fromUnity = true;
        edit.setInputType(inputTypeBits(inputType));
        // Only "textPassword" masks characters; any other type gets a null transformation, so the
        // text shows.
        edit.setTransformationMethod("textPassword".equals(inputType)
                ? PasswordTransformationMethod.getInstance() : null);
        // The text is written back only if the type change altered it, and this happens while the
        // guard is raised.
        if (!text.equals(edit.getText() == null ? "" : edit.getText().toString())) {
            edit.setText(text);
        }
        slot.hint = hint != null ? hint : "";
        edit.setAutofillHints(autofillHint(slot.hint));
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        int length = edit.length();
        // The old cursor is clamped to the new length: a selection end of 8 with 5 characters
        // gives 5, and -1 (none) goes to the end.
        edit.setSelection(sel >= 0 ? Math.min(sel, length) : length);
        slot.fromUnity = fromUnity;
    }

    /**
     * Null or unrecognised types fall back to plain text; the email variant is the only one that
     * omits the no-suggestions flag.
     */
    private static int inputTypeBits(String inputType) {
        if ("textPassword".equals(inputType)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        if ("textVisiblePassword".equals(inputType)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        if ("textEmailAddress".equals(inputType)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    private static String autofillHint(String hint) {
        if ("oneTimeCode".equals(hint)) {
            return "smsOTPCode";
        }
        return hint != null ? hint : "";
    }

    /**
     * The separator between id and text in the message payload: id 3 with text "abc" sends "3",
     * this character, then "abc".
     */
    private static final char SEPARATOR = '\u001E';

    // Sends "<id><separator><text>" to the configured receiver, if any.
    private static void sendText(int id, String text) {
        // Reads the static receiver once into a local, so the check and the send see the same
        // value.
        String receiver = CredentialAutofill.receiver;
        if (receiver == null || receiver.length() == 0) {
            return;
        }
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, receiver, "OnCredentialAutofillText",
                            id + String.valueOf(SEPARATOR) + (text != null ? text : ""));
        } catch (Throwable ignored) {
        }
    }

    // Once the field is shown, notifies the autofill manager that it was entered.
    private static void announceAutofill(CredentialEditText edit) {
        // Posting defers the work until the view has a chance to be laid out. A field that isn't
        // shown, or a missing or disabled autofill manager, ends it with no notification.
        edit.post(() -> {
            if (!edit.isShown()) return;
            AutofillManager manager = edit.getContext().getSystemService(AutofillManager.class);
            if (manager == null || !manager.isEnabled()) return;
            manager.notifyViewEntered(edit);
            // Password fields also request saved suggestions explicitly.
            if (edit.slot.offersSavedPassword()) {
                manager.requestAutofill(edit);
            }
        });
    }

    private static void release(CredentialEditText edit) {
        // Used by the DONE action: dropping focus comes first, then the keyboard is hidden using
        // the view's window token.
        edit.clearFocus();
        hideKeyboard(edit);
    }

    // Runs a UI call, logging a failure instead of letting it propagate.
    public static void runGuarded(Runnable action) {
        // Catches every Throwable, Errors included, so one failing UI call doesn't end the posted
        // runnable with an exception.
        try {
            action.run();
        } catch (Throwable t) {
            Log.w(TAG, "ui call failed", t);
        }
    }

    private static void onUi(Runnable action) {
        // Without an activity the action is dropped without any log.
        Activity activity = activity();
        if (activity == null) return;
        activity.runOnUiThread(() -> runGuarded(action));
    }

    private static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding needs the window token, so callers hide the keyboard while the view is still
            // attached.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static void dismiss(Slot slot) {
        // The keyboard is hidden before the view is detached, while its window token is still
        // valid; the map entry is left for the caller to manage.
        hideKeyboard(slot.edit);
        slot.edit.clearFocus();
        if (slot.edit.getParent() instanceof ViewGroup) {
            ((ViewGroup) slot.edit.getParent()).removeView(slot.edit);
        }
    }

    private static void dismissAll() {
        for (Slot slot : fields.values()) {
            dismiss(slot);
        }
        // The map is cleared after the loop, so it is not changed while being iterated.
        fields.clear();
    }

    /**
     * Converts Unity surface-buffer pixels to view pixels and offsets by the surface's position in
     * its parent. Example: buffer 1080 wide shown 2160 wide gives scaleX 2, so x 100 and width 300
     * become a left margin of 200 plus getLeft() and a width of 600. Sizes never go below 1 px.
     */
    private static void place(Slot slot, SurfaceView unitySurface, int x, int y, int width, int height) {
        ViewParent parent = unitySurface.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) parent;
        float scaleX = scaleX(unitySurface);
        float scaleY = scaleY(unitySurface);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(width * scaleX)),
                Math.max(1, Math.round(height * scaleY)));
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = Math.round(x * scaleX) + unitySurface.getLeft();
        params.topMargin = Math.round(y * scaleY) + unitySurface.getTop();
        // A field in another parent is moved into the surface's parent; one already there just
        // gets the new params.
        if (slot.edit.getParent() != container) {
            if (slot.edit.getParent() instanceof ViewGroup) {
                ((ViewGroup) slot.edit.getParent()).removeView(slot.edit);
            }
            container.addView(slot.edit, params);
        } else {
            slot.edit.setLayoutParams(params);
        }
        // Keeps the field above its siblings in the container, the Unity surface included.
        slot.edit.bringToFront();
    }

    // Finds the largest SurfaceView (Unity's) and, once, takes it off the top of the
    // Z-order so the fields can draw above it.
    private static SurfaceView surface(Activity activity) {
        if (activity.getWindow() == null) {
            return null;
        }
        SurfaceView surface = findLargestSurface(activity.getWindow().getDecorView(), null);
        if (surface == null) {
            return null;
        }
        // The flag is static, so the Z-order and format change happens at most once per process.
        if (!surfaceLowered) {
            surface.setZOrderOnTop(false);
            surface.getHolder().setFormat(PixelFormat.OPAQUE);
            surfaceLowered = true;
        }
        return surface;
    }

    /**
     * Depth-first search; because of >=, a later surface of equal area replaces an earlier one.
     * Areas are longs so the width times height product can't overflow int, and -1 lets the first
     * surface win even at zero area.
     */
    private static SurfaceView findLargestSurface(View view, SurfaceView current) {
        if (view instanceof SurfaceView) {
            SurfaceView candidate = (SurfaceView) view;
            long area = (long) candidate.getWidth() * candidate.getHeight();
            long currentArea = current == null ? -1 : (long) current.getWidth() * current.getHeight();
            if (area >= currentArea) {
                current = candidate;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index += 1) {
                current = findLargestSurface(group.getChildAt(index), current);
            }
        }
        return current;
    }

    /**
     * Ratio of the view width to the surface buffer width, e.g. 2160 / 1080 = 2; it falls back to
     * 1 when either width is not positive.
     */
    private static float scaleX(SurfaceView surface) {
        Rect frame = surface.getHolder().getSurfaceFrame();
        if (frame == null || frame.width() <= 0 || surface.getWidth() <= 0) {
            return 1f;
        }
        return (float) surface.getWidth() / frame.width();
    }

    /**
     * Same ratio for height; upsert also uses it to scale the font size.
     */
    private static float scaleY(SurfaceView surface) {
        Rect frame = surface.getHolder().getSurfaceFrame();
        if (frame == null || frame.height() <= 0 || surface.getHeight() <= 0) {
            return 1f;
        }
        return (float) surface.getHeight() / frame.height();
    }
}
