package com.cyrilia.frozenkeyboard4l7h;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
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
        field = new EditText(service);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        EditorInfo info = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(service, "doStartInput", ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        if (view == null) {
            view = (KeyboardView) service.onCreateInputView();
        }
    }

    /** Presses the key of the given code on the keyboard the view shows. */
    private void press(int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                KeyboardView.OnKeyboardActionListener listener =
                        ReflectionHelpers.callInstanceMethod(view, "getOnKeyboardActionListener");
                listener.onKey(key.codes[0], key.codes);
                return;
            }
        }
        fail("no key " + code);
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    private void assertShows(int id) {
        List<Keyboard.Key> expected = new Keyboard(service, id).getKeys();
        List<Keyboard.Key> shown = view.getKeyboard().getKeys();
        assertEquals(expected.size(), shown.size());
        for (int i = 0; i < shown.size(); i++) {
            assertArrayEquals(expected.get(i).codes, shown.get(i).codes);
        }
    }

    private String text() {
        return field.getText().toString();
    }

    @Test
    public void typesEnglish() {
        start(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        assertShows(R.xml.qwerty);
        type("hi");
        press(Keyboard.KEYCODE_SHIFT);
        type("h");
        assertEquals("hiH", text());
        assertFalse(view.isShifted());
        press(Keyboard.KEYCODE_DELETE);
        type(" \n");
        assertEquals("hi \n", text());
    }

    @Test
    public void switchesToSymbolsAndBack() {
        start(TEXT, 0);
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.symbols);
        type("1");
        press(Keyboard.KEYCODE_SHIFT);
        assertShows(R.xml.symbols_shift);
        press(Keyboard.KEYCODE_SHIFT);
        assertShows(R.xml.symbols);
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.qwerty);
        assertEquals("1", text());
    }

    @Test
    public void typesMyanmarAndKeepsTheLanguage() {
        start(TEXT, 0);
        press(Keyboard.KEYCODE_ALT);
        assertShows(R.xml.mmqwerty);
        type("\u1000\u102C");
        press(Keyboard.KEYCODE_SHIFT);
        assertShows(R.xml.mmqwerty_shift);
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.mmsymbols);
        type("\u1041");
        assertEquals("\u1000\u102C\u1041", text());
        start(TEXT, 0);
        assertShows(R.xml.mmqwerty);
    }

    @Test
    public void fieldTypePicksTheKeyboard() {
        start(InputType.TYPE_CLASS_PHONE, 0);
        assertShows(R.xml.phone);
        press(Keyboard.KEYCODE_MODE_CHANGE);
        assertShows(R.xml.phone_sym);
        start(TEXT | InputType.TYPE_TEXT_VARIATION_URI, 0);
        assertShows(R.xml.web);
        start(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
        assertShows(R.xml.web);
    }

    @Test
    public void enterFollowsTheFieldsAction() {
        int[] performed = {-1};
        start(TEXT, EditorInfo.IME_ACTION_GO);
        field.setOnEditorActionListener((v, actionId, event) -> {
            performed[0] = actionId;
            return true;
        });
        assertEquals("Go", enterKey().label);
        press(10);
        assertEquals(EditorInfo.IME_ACTION_GO, performed[0]);
        assertEquals("", text());
        start(TEXT, EditorInfo.IME_ACTION_SEARCH);
        assertNull(enterKey().label);
        assertEquals(R.drawable.sym_keyboard_search, shadowOf(enterKey().icon).getCreatedFromResId());
    }

    private Keyboard.Key enterKey() {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == 10) {
                return key;
            }
        }
        return null;
    }
}
