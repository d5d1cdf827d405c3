package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * SMS forward list (J15): numbers and addresses are added, shown and removed; what is neither is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSActivityTest {

    /**
     * Depth-first search for the first EditText in the view tree; null if there is none. The
     * dialog's input is found by type rather than by id.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /**
     * Clicks the bottom button with the given tag, types into the dialog it opens, and returns
     * that dialog unconfirmed.
     */
    private static AlertDialog type(SMSActivity activity, String button, String text) {
        activity.findViewById(R.id.bottomButtons).findViewWithTag(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(text);
        return dialog;
    }

    /**
     * Idles after the click so work it posted has run before anything is asserted.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Main text of a row built fresh from the adapter.
     */
    private static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.textMainText)).getText().toString();
    }

    @Test
    public void entriesAreAddedShownAndRemoved() {
        new CommunicatorRecorder();
        SMSActivity activity = Robolectric.buildActivity(SMSActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.user_data), Context.MODE_PRIVATE);
        ListView list = activity.findViewById(R.id.smsList);

        confirm(type(activity, "ADD_NUMBER", "+39 333 1234567"));
        confirm(type(activity, "ADD_MAIL", "turni@example.com"));
        // All entries are stored in one string, joined by ';' in the order they were added.
        assertEquals("+39 333 1234567;turni@example.com", prefs.getString("SMS_FORWARD_NUMBERS_LIST", ""));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("turni@example.com", row(list, 1));

        // an empty entry cannot be confirmed, a malformed one is refused
        AlertDialog empty = type(activity, "ADD_MAIL", "");
        assertFalse(empty.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        empty.dismiss();
        confirm(type(activity, "ADD_MAIL", "turni@"));
        // A malformed address opens a dialog titled "Errore", and the list keeps its two entries.
        assertEquals("Errore", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        confirm((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("turni@example.com;", prefs.getString("SMS_FORWARD_NUMBERS_LIST", ""));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("turni@example.com", row(list, 0));
    }
}
