/*
 * An input method that shows one of twelve keyboard pages and turns key presses into edits of the
 * focused field. onInitializeInterface builds every page's Keyboard once, and onStartInput
 * relabels every enter key for the field's action and picks a page from the field's input class.
 * onKey sends special codes to delete, shift, page switches or the field's editor action, and
 * commits every other code as one character. mPage indexes both PAGES and mKeyboards. onStartInput
 * relies on mKeyboards having been filled first, and it may pick a page before the view exists.
 */
package com.cyrilia.frozenkeyboard4l7h;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    /** Each keyboard, where its mode change key leads and where its shift key leads (0: it shifts its letters). */
    private static final int[][] PAGES = {
        {R.xml.qwerty, R.xml.symbols, 0},
        {R.xml.symbols, R.xml.qwerty, R.xml.symbols_shift},
        {R.xml.symbols_shift, R.xml.qwerty, R.xml.symbols},
        {R.xml.web, R.xml.websymbols, 0},
        {R.xml.websymbols, R.xml.web, R.xml.websymbols_shift},
        {R.xml.websymbols_shift, R.xml.web, R.xml.websymbols},
        {R.xml.mmqwerty, R.xml.mmsymbols, R.xml.mmqwerty_shift},
        {R.xml.mmqwerty_shift, R.xml.mmsymbols, R.xml.mmqwerty},
        {R.xml.mmsymbols, R.xml.mmqwerty, R.xml.mmsymbols_shift},
        {R.xml.mmsymbols_shift, R.xml.mmqwerty, R.xml.mmsymbols},
        {R.xml.phone, R.xml.phone_sym, 0},
        {R.xml.phone_sym, R.xml.phone, 0},
    };

    /**
     * Indexed by the "vibrate" setting minus one, so setting "2" selects vibrate_duration_m2.
     * Setting "0" means no vibration.
     */
    private static final int[] VIBRATE_DURATIONS = {
        R.integer.vibrate_duration_m1, R.integer.vibrate_duration_m2, R.integer.vibrate_duration_m3};

    /**
     * Parallel to PAGES: entry i is built from PAGES[i][0]. setEnterKeys later changes these same
     * objects, so their enter keys keep the last field's action.
     */
    private final Keyboard[] mKeyboards = new Keyboard[PAGES.length];
    private KeyboardView mInputView;
    /**
     * Row of PAGES on show, starting at 0 (qwerty). It is kept even while mInputView is null.
     */
    private int mPage;
    /**
     * Letter layout for plain text fields, toggled by the alt key and kept from one field to the
     * next.
     */
    private int mLetters = R.xml.qwerty;

    @Override
    public void onInitializeInterface() {
        for (int i = 0; i < PAGES.length; i++) {
            mKeyboards[i] = new Keyboard(this, PAGES[i][0]);
        }
    }

    @Override
    public View onCreateInputView() {
        mInputView = (KeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        mInputView.setOnKeyboardActionListener(this);
        // onStartInput may already have moved mPage before the view existed, so this applies that
        // choice.
        show(PAGES[mPage][0]);
        return mInputView;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Every page is updated, not just the shown one, so a later page switch still shows the
        // right enter key.
        setEnterKeys(attribute.imeOptions);
        int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
            case InputType.TYPE_CLASS_PHONE:
                show(R.xml.phone);
                break;
            case InputType.TYPE_CLASS_TEXT:
                if (variation == InputType.TYPE_TEXT_VARIATION_URI
                        || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                    show(R.xml.web);
                    break;
                }
            // Text fields other than URI and email fall through to here, as do all other input
            // classes, and get the remembered letter layout.
            default:
                show(mLetters);
        }
    }

    /** Sets the enter key of every keyboard for the field's action. */
    private void setEnterKeys(int imeOptions) {
        for (Keyboard keyboard : mKeyboards) {
            for (Keyboard.Key key : keyboard.getKeys()) {
                // The enter key is found by its first code, 10 (newline).
                if (key.codes[0] == 10) {
                    setEnterKey(key, imeOptions);
                }
            }
        }
    }

    private void setEnterKey(Keyboard.Key key, int imeOptions) {
        int icon = 0;
        // The same Key objects are reused across fields, so a label from an earlier field is
        // cleared before the icon cases run.
        key.label = null;
        // IME_FLAG_NO_ENTER_ACTION is part of the mask, so a field with that flag matches no
        // action case and gets the return icon. For example, GO with the flag shows return, not
        // "Go".
        switch (imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                key.label = getText(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                key.label = getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_SEND:
                key.label = getText(R.string.label_send_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                icon = R.drawable.sym_keyboard_search;
                break;
            case EditorInfo.IME_ACTION_DONE:
                icon = R.drawable.sym_keyboard_done;
                break;
            default:
                icon = R.drawable.sym_keyboard_return;
        }
        // Icon 0 means a label case ran, so the icon is cleared and the label shows alone.
        key.icon = icon == 0 ? null : getResources().getDrawable(icon);
    }

    /** Shows the keyboard of the given id. */
    private void show(int id) {
        // Steps forward from the current row and wraps around until the first column matches. From
        // row 0, show(R.xml.web) stops at row 3. The id must be some PAGES[i][0], or the loop
        // never ends.
        while (PAGES[mPage][0] != id) {
            mPage = (mPage + 1) % PAGES.length;
        }
        if (mInputView != null) {
            mInputView.setKeyboard(mKeyboards[mPage]);
        }
    }

    public void onKey(int primaryCode, int[] keyCodes) {
        // The setting is read on every press, so a change takes effect at once. Values 1 to 3
        // select VIBRATE_DURATIONS[amount - 1].
        int amount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("vibrate", "0"));
        if (amount > 0) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(getResources().getInteger(VIBRATE_DURATIONS[amount - 1]));
        }
        InputConnection ic = getCurrentInputConnection();
        int[] page = PAGES[mPage];
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            ic.deleteSurroundingText(1, 0);
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT && page[2] != 0) {
            show(page[2]);
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            // Pages without a shifted page toggle the view's shift state, which the next committed
            // character uses up.
            mInputView.setShifted(!mInputView.isShifted());
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            show(page[1]);
        } else if (primaryCode == Keyboard.KEYCODE_ALT) {
            mLetters = mLetters == R.xml.qwerty ? R.xml.mmqwerty : R.xml.qwerty;
            show(mLetters);
        } else if (primaryCode != 10 || !sendDefaultEditorAction(true)) {
            String text = String.valueOf((char) primaryCode);
            // Shift acts as a one-shot: it uppercases this character and is then cleared.
            if (mInputView.isShifted()) {
                text = text.toUpperCase();
                mInputView.setShifted(false);
            }
            ic.commitText(text, 1);
        }
    }

    /**
     * The other listener callbacks do nothing. All input arrives through onKey.
     */
    public void onPress(int primaryCode) {
    }

    public void onRelease(int primaryCode) {
    }

    public void onText(CharSequence text) {
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public void swipeDown() {
    }

    public void swipeUp() {
    }
}
