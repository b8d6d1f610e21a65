/*
 * Checks that KeyboardActivity turns edits in its text box into key presses for the selected
 * device. Each appended character is sent as a Lit_ key. A deletion is sent as exactly one
 * Backspace, whether it comes from a DEL key or from editing the text directly. The menu item
 * leading back to the remote is checked last.
 */
package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KeyboardActivityTest extends AppTestSupport {

    @Test
    public void typedCharactersAndDeletionsReachTheSelectedDevice() throws Exception {
        selectStandInDevice();
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        EditText editText = (EditText) keyboard.findViewById(R.id.keyboardEditText);

        editText.append("a");
        editText.append("b");
        assertEquals("keypress Lit_a", nextReceived());
        assertEquals("keypress Lit_b", nextReceived());

        // a DEL key sends one Backspace; the deletion it makes is not sent again
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a", editText.getText().toString());
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("keypress Backspace", nextReceived());
        // A null here shows that the text change made by the DEL key was not sent a second time.
        assertNull(nextReceived());
        // after the key is up, a deletion without a key event is sent by itself
        editText.getText().delete(0, 1);
        assertEquals("keypress Backspace", nextReceived());
        assertEquals("", editText.getText().toString());

        // The back item starts RemoteActivity rather than only finishing, which is why a started
        // activity is expected.
        shadowOf(keyboard).clickMenuItem(R.id.keyboardBackToRemoteItem);
        assertEquals(RemoteActivity.class.getName(), shadowOf(keyboard).getNextStartedActivity().getComponent().getClassName());
    }
}
