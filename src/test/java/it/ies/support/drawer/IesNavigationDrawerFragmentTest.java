package it.ies.support.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import it.ies.support.R;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;

@RunWith(RobolectricTestRunner.class)
public class IesNavigationDrawerFragmentTest {

    /** Taps the home icon and lets the drawer's slide run: a second passes and the screen draws a frame. */
    private static void tapHome(DrawerHostActivity host) {
        shadowOf(host).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheHostsMenuUserAndInfoAndRoutesSelections() {
        DrawerHostActivity host = Robolectric.buildActivity(DrawerHostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = host.drawer.getView();

        // the drawer opens by itself on a first start; the action bar's home icon closes and reopens it
        assertTrue(host.drawer.isDrawerOpen());
        tapHome(host);
        assertFalse(host.drawer.isDrawerOpen());
        tapHome(host);
        assertTrue(host.drawer.isDrawerOpen());

        // menu of the host; the first row starts selected (onCreate selects position 0)
        ListView list = root.findViewById(R.id.listDrawer);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Documenti", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.drawerItemName)).getText().toString());
        assertEquals("MDB Test", ((TextView) root.findViewById(R.id.textAppName)).getText().toString());

        // info panel
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutDatiInfo).getVisibility());
        assertEquals("12 km", ((TextView) root.findViewById(R.id.tv_additionalInfo_BigText)).getText().toString());
        assertEquals("42%", ((TextView) root.findViewById(R.id.tv_additionalInfo_progressText)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.tv_additionalInfo_SmallText).getVisibility());

        // user, then vehicle: the header follows the host's current user and vehicle
        User user = new User();
        user.Name = "mrossi";
        user.FirstName = "Mario";
        user.LastName = "Rossi";
        host.setUser(user);
        assertEquals("Rossi M.", ((TextView) root.findViewById(R.id.drawerUsername)).getText().toString());
        assertEquals("mrossi", ((TextView) root.findViewById(R.id.drawerFullName)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.drawerTruckerIcon).getVisibility());
        MatrixCursor c = new MatrixCursor(new String[]{"ID", "Descrizione", "Targa", "tag1", "tag1_hex", "societa", "id_societa", "Categoria", "CategoriaDesc"});
        c.addRow(new Object[]{3, "Furgone", "AB123CD", null, null, null, null, null, null});
        c.moveToFirst();
        host.setCurrentMezzo(new Mezzo(c));
        assertEquals("AB123CD", ((TextView) root.findViewById(R.id.drawerFullName)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.drawerTruckerIcon).getVisibility());

        // routing: a menu row, the settings item (99), the user login
        host.selected.clear();
        shadowOf(list).performItemClick(1);
        assertEquals(1, host.drawer.getmCurrentSelectedPosition());
        root.findViewById(R.id.layoutSetting).performClick();
        assertEquals(Arrays.asList(1, 99), host.selected);
        assertEquals(1, host.drawer.getmCurrentSelectedPosition());
        root.findViewById(R.id.layoutUsername).performClick();
        assertEquals(1, host.userLogins);
        root.findViewById(R.id.layoutDatiInfo).performClick();
        assertEquals(1, host.additionalInfos);

        // no big text: the info panel and its divider go away on redraw
        host.bigText = null;
        host.drawer.redrawItems(1);
        assertEquals(View.GONE, root.findViewById(R.id.layoutDatiInfo).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.vw_divisore).getVisibility());
        assertTrue(((DrawerItemCustomAdapter) list.getAdapter()).getItem(1).selected);
        assertFalse(((DrawerItemCustomAdapter) list.getAdapter()).getItem(0).selected);
    }
}
