/*
 * Robolectric tests on the generated ids and the keyboard XML resources. One test walks each
 * nested class of R by reflection, checks that each id resolves back to its type and name, and
 * checks the total count. The other loads each keyboard layout and checks the key codes it must
 * contain.
 */
package com.cyrilia.frozenkeyboard4l7h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyIdOfRNamesItsResource() throws Exception {
        Resources res = context.getResources();
        int count = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // R fields are static, so the receiver is null.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(field.getName(), res.getResourceEntryName(id));
                count++;
            }
        }
        // The count is fixed, so adding or removing any resource fails this test until the number
        // is updated.
        assertEquals(330, count);
    }

    @Test
    public void everyKeyboardLoadsWithItsKeys() throws Exception {
        for (Field keyboard : R.xml.class.getFields()) {
            // Everything in R.xml except method and pref must load as a keyboard with more than
            // ten keys.
            if (!keyboard.getName().equals("method") && !keyboard.getName().equals("pref")) {
                assertTrue(new Keyboard(context, keyboard.getInt(null)).getKeys().size() > 10);
            }
        }
        // -1, -5, -2 and -6 are Keyboard's SHIFT, DELETE, MODE_CHANGE and ALT codes. 32 is space
        // and 10 is enter.
        assertHas(codes(R.xml.qwerty), "abcdefghijklmnopqrstuvwxyz.", -1, -5, -2, -6, 32, 10);
        // labels that need escaping in the XML
        assertHas(codes(R.xml.symbols), "1234567890@#$%&-+()!\"':;/?,.");
        assertHas(codes(R.xml.symbols_shift), "~`|^_={}[]<>\\*");
        Set<Integer> myanmar = codes(R.xml.mmqwerty);
        myanmar.addAll(codes(R.xml.mmqwerty_shift));
        // Pairs of inclusive bounds. The first pair, 0x1000 to 0x1021, alone requires 34 codes
        // across the plain and shifted Myanmar layouts combined.
        int[] ranges = {0x1000, 0x1021, 0x102B, 0x1032, 0x1036, 0x103E};
        for (int r = 0; r < ranges.length; r += 2) {
            for (int c = ranges[r]; c <= ranges[r + 1]; c++) {
                assertTrue(Integer.toHexString(c), myanmar.contains(c));
            }
        }
    }

    private Set<Integer> codes(int id) {
        Set<Integer> codes = new HashSet<>();
        for (Keyboard.Key key : new Keyboard(context, id).getKeys()) {
            // Only the first code of each key counts, matching how SoftKeyboard reads codes[0].
            codes.add(key.codes[0]);
        }
        return codes;
    }

    private static void assertHas(Set<Integer> codes, String chars, int... functions) {
        for (char c : chars.toCharArray()) {
            // Each char is checked as its int value, so "a" needs a key with code 97.
            assertTrue(String.valueOf(c), codes.contains((int) c));
        }
        for (int f : functions) {
            assertTrue(String.valueOf(f), codes.contains(f));
        }
    }
}
