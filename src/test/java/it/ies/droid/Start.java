package it.ies.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (not a test: its name has no "Test"):
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the licence-server stand-in on loopback, launches the app's launcher activity, follows it
 * to the account login (there is no account yet), prints the texts on screen and saves
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = IesSettingActivityTest.device();
        System.out.println("Licence server (stand-in, refuses every login): " + app.getString(R.string.soap_licensing_server));
        // Taken from the package's launcher entry, so this follows whatever activity is declared
        // there.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        Robolectric.buildActivity(IesSettingActivity.class, launch).setup().get();
        System.out.println("No " + AccountGeneral.ACCOUNT_TYPE + " account: the account manager opens the login");
        // The login intent comes from the test helper instead of being captured from the account
        // manager.
        Intent login = IesSettingActivityTest.addAccountIntent(app);
        // visible() attaches and lays out the window. Without it the decor view would be 0 x 0,
        // and createBitmap below throws on a zero size.
        IesAuthActivity screen = Robolectric.buildActivity(IesAuthActivity.class, login).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // With the class qualifiers, 411dp x 820dp at xhdpi (2x) gives an 822 x 1640 pixel bitmap.
        // Native graphics mode lets draw() render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // Creates target/ when it does not exist yet, e.g. on a fresh checkout.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints visible text views depth-first; a hidden view skips its whole subtree. An empty
     * EditText prints its hint in brackets, and blank texts are not printed.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && v instanceof EditText && t.getHint() != null) text = "[" + t.getHint() + "]";
            if (!text.trim().isEmpty()) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
