package it.ies.support.license;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Hardware info screen (J8's HARDWARE row): shows the technical sheet, which ends with getInfo().
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

    @Test
    public void showsTheHardwareInfo() {
        Hardware activity = Robolectric.buildActivity(Hardware.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The text view is the first child of the content view's first child, so a change to that
        // layout nesting breaks this lookup.
        String shown = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();

        String info = Hardware.getInfo();
        assertTrue(info.startsWith("CPU: " + Runtime.getRuntime().availableProcessors() + " core"));
        assertTrue(info.contains("Memoria interna: "));
        // Only the end of the shown text must equal getInfo(); the text before it is checked just
        // for the application line.
        assertTrue(shown.endsWith(info));
        assertTrue(shown.contains("Applicazione: it.ies.droid"));
    }
}
