/*
 * Robolectric tests that drive SoftKeyboard as the system does and check the result in a real
 * EditText. start binds a new field and reaches onStartInput through the service's input start.
 * press hands a key's codes to the view's listener. assertShows compares the shown layout code by
 * code with a freshly loaded layout. The view is created after the first start and reused, so
 * later starts pick a page while a view already exists.
 */
package com.cyrilia.frozenkeyboard4l7h;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private SoftKeyboard service;
    private KeyboardView view;
    private EditText field;

    @Before
    public void setUp() {
        service = Robolectric.setupService(SoftKeyboard.class);
    }

    /** Binds the keyboard to a new text field, as Android does when the field takes focus. */
    private void start(int inputType, int imeOptions) {
        // A new field each time, so text assertions see only this binding's edits.
        field = new EditText(service);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        EditorInfo info = new EditorInfo();
        // This fills info with the field's inputType and imeOptions, which onStartInput reads.
        InputConnection ic = field.onCreateInputConnection(info);
        // doStartInput is called by reflection because it is not reachable directly from the test.
        ReflectionHelpers.callInstanceMethod(service, "doStartInput", ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        // Created only once. onCreateInputView then shows the page that start just chose.
        if (view == null) {
            view = (KeyboardView) service.onCreateInputView();
        }
    }

    /** The key of the given code on the keyboard the view shows. */
    private Keyboard.Key key(int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        // A missing key fails the test and names the code.
        throw new AssertionError("no key " + code);
    }

    /** Presses a key as the view does: it reports the key's codes to its listener. */
    private void press(int code) {
        // The listener is the one onCreateInputView installed, that is, the service.
        KeyboardView.OnKeyboardActionListener listener =
                ReflectionHelpers.callInstanceMethod(view, "getOnKeyboardActionListener");
        listener.onKey(code, key(code).codes);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            // Each char's value is used as the key code, so type("hi") presses 104 then 105, and
            // '\n' presses enter (10).
            press(c);
        }
    }

    private void assertShows(int id) {
        List<Keyboard.Key> expected = new Keyboard(service, id).getKeys();
        List<Keyboard.Key> shown = view.getKeyboard().getKeys();
        // Sizes first, then codes index by index, so keys must also be in the same order.
        assertEquals(expected.size(), shown.size());
        for (int i = 0; i < shown.size(); i++) {
            assertArrayEquals(expected.get(i).codes, shown.get(i).codes);
        }
    }

    @Test
    public void typesEnglish() {
        start(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        // A multi-line text field is neither URI nor email, so it gets the letter layout.
        assertShows(R.xml.qwerty);
        type("hi");
        press(Keyboard.KEYCODE_SHIFT);
        type("h");
        assertEquals("hiH", field.getText().toString());
        assertFalse(view.isShifted());
        // Delete removes "H". The multi-line field's enter has no editor action, so 10 is
        // committed as a newline.
        press(Keyboard.KEYCODE_DELETE);
        type(" \n");
        assertEquals("hi \n", field.getText().toString());
    }

    @Test
    public void switchesToSymbolsAndBack() {
        start(TEXT, 0);
        // qwerty's mode change key leads to symbols.
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.symbols);
        type("1");
        // symbols has its own shifted page, so shift switches pages instead of setting the shift
        // state.
        press(Keyboard.KEYCODE_SHIFT);
        assertShows(R.xml.symbols_shift);
        press(Keyboard.KEYCODE_SHIFT);
        assertShows(R.xml.symbols);
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.qwerty);
        assertEquals("1", field.getText().toString());
    }

    @Test
    public void typesMyanmarAndKeepsTheLanguage() {
        start(TEXT, 0);
        // Alt swaps the letter layout to Myanmar.
        press(Keyboard.KEYCODE_ALT);
        assertShows(R.xml.mmqwerty);
        type("\u1000\u102C");
        press(Keyboard.KEYCODE_SHIFT);
        assertShows(R.xml.mmqwerty_shift);
        // Mode change from the shifted Myanmar letters leads to mmsymbols.
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.mmsymbols);
        type("\u1041");
        assertEquals("\u1000\u102C\u1041", field.getText().toString());
        // A fresh field returns to the remembered letter layout, which is still Myanmar.
        start(TEXT, 0);
        assertShows(R.xml.mmqwerty);
    }

    @Test
    public void fieldTypePicksTheKeyboard() {
        start(InputType.TYPE_CLASS_PHONE, 0);
        assertShows(R.xml.phone);
        // phone's mode change key leads to phone_sym.
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.phone_sym);
        start(TEXT | InputType.TYPE_TEXT_VARIATION_URI, 0);
        assertShows(R.xml.web);
        start(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
        assertShows(R.xml.web);
    }

    @Test
    public void enterFollowsTheFieldsAction() {
        // An array so the lambda can write to it.
        int[] performed = {-1};
        start(TEXT, EditorInfo.IME_ACTION_GO);
        field.setOnEditorActionListener((v, actionId, event) -> {
            performed[0] = actionId;
            return true;
        });
        assertEquals("Go", key(10).label);
        // Enter runs the field's GO action. The listener returns true, so nothing is committed and
        // the field stays empty.
        press(10);
        assertEquals(EditorInfo.IME_ACTION_GO, performed[0]);
        assertEquals("", field.getText().toString());
        start(TEXT, EditorInfo.IME_ACTION_SEARCH);
        // Search uses an icon, so the earlier "Go" label must have been cleared.
        assertNull(key(10).label);
        // The shadow records which drawable resource the icon was made from.
        assertEquals(R.drawable.sym_keyboard_search, shadowOf(key(10).icon).getCreatedFromResId());
    }

    @Test
    public void settingsOfferTheVibrationAmounts() {
        Preferences settings = Robolectric.setupActivity(Preferences.class);
        ListPreference amount = (ListPreference) settings.findPreference("vibrate");
        // The list's entries must be exactly the listAmount array.
        assertArrayEquals(settings.getResources().getTextArray(R.array.listAmount), amount.getEntries());
    }

    @Test
    public void keyPressVibratesForTheChosenAmount() {
        start(TEXT, 0);
        Vibrator vibrator = service.getSystemService(Vibrator.class);
        type("a");
        // The default setting "0" means no vibration.
        assertFalse(shadowOf(vibrator).isVibrating());
        // commit writes synchronously, so the next press reads "2".
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("vibrate", "2").commit();
        type("a");
        // Setting "2" uses the second duration.
        assertEquals(service.getResources().getInteger(R.integer.vibrate_duration_m2), shadowOf(vibrator).getMilliseconds());
    }
}
