package it.ies.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Set;

/**
 * Kiosk settings (J9): info switch, title and background, and the allowed apps per tab with search.
 */
@RunWith(RobolectricTestRunner.class)
public class IesKioskoSettingsTest {

    /** Media store stand-in for the picked image: one row with its DATA path. */
    public static class PickedImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/storage/emulated/0/Pictures" + uri.getPath() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers the package and its fixed label with Robolectric's package manager only. It
     * declares no launcher activity; IesKioskoTest adds one where it is needed.
     */
    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * This is the preferences file the screens write, named by R.string.user_data.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    @Test
    public void titleInfoAndBackgroundAreSaved() {
        IesKioskoSettings activity = Robolectric.buildActivity(IesKioskoSettings.class).setup().get();
        SharedPreferences prefs = prefs(activity);
        // With a default of false, this passes only if setup stored true.
        assertTrue(prefs.getBoolean("KIOSKO_INFO_ENABLED", false));

        ((Switch) activity.findViewById(R.id.infoSlide).findViewById(R.id.switchSlide)).setChecked(false);
        // Unchecking the switch is enough to save the preference; there is no save step.
        assertFalse(prefs.getBoolean("KIOSKO_INFO_ENABLED", true));
        assertEquals("Widget Informazioni disabilitato",
                ((TextView) activity.findViewById(R.id.infoSlide).findViewById(R.id.textDescription)).getText().toString());

        activity.findViewById(R.id.moreKioskoTitle).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Magazzino Nord");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle the looper so the positive button's handler has stored the title before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Magazzino Nord", prefs.getString("KIOSKO_INFO_TITLE", ""));

        // The provider is registered under "picked.images" before the click, so the result URI
        // below resolves to PickedImages.
        Robolectric.setupContentProvider(PickedImages.class, "picked.images");
        activity.findViewById(R.id.moreBackground).performClick();
        // The picker is only recorded, not run; its result is delivered by hand through
        // receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked.images/bg42")));
        assertEquals("/storage/emulated/0/Pictures/bg42.jpg", prefs.getString("KIOSKO_BACKGROUND", ""));
    }

    /**
     * Tabs are found by their ARG_OBJECT argument rather than their order in the fragment manager:
     * 0 is the IES tab and 1 the other apps.
     */
    private static ListView tabList(IesKioskoApps activity, int tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(AppListFragment.ARG_OBJECT) == tab)
                return f.getView().findViewById(R.id.listAPP);
        throw new AssertionError("no tab " + tab);
    }

    /**
     * Rows are matched by label prefix. Passing a null convertView makes the adapter build a new,
     * detached row on every call.
     */
    private static View rowOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textAppName)).getText().toString().startsWith(label)) return row;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void allowedAppsAreChosenPerTabWithSearch() {
        install("it.ies.alfa", "Alfa");
        install("com.other.gamma", "Gamma");
        install("com.other.delta", "Delta");
        IesKioskoApps activity = Robolectric.buildActivity(IesKioskoApps.class).setup().get();
        // Idle the looper so the installed-app lists have loaded before the tabs are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = prefs(activity);

        ListView ies = tabList(activity, 0);
        ((CheckBox) rowOf(ies, "Alfa").findViewById(R.id.checkApp)).setChecked(true);
        // Checking a box saves the set at once; only it.ies.alfa is in it.
        assertEquals(Collections.singleton("it.ies.alfa"), prefs.getStringSet("KIOSKO_IES_ALLOWED", null));

        ListView others = tabList(activity, 1);
        ((EditText) ((View) others.getParent()).findViewById(R.id.textSearch)).setText("Gam");
        assertEquals(1, others.getAdapter().getCount());
        ((CheckBox) rowOf(others, "Gamma").findViewById(R.id.checkApp)).setChecked(true);
        // Each tab keeps its own set, so the IES choice never shows up here.
        Set<String> allowed = prefs.getStringSet("KIOSKO_OTHER_ALLOWED", null);
        assertEquals(Collections.singleton("com.other.gamma"), allowed);
    }
}
