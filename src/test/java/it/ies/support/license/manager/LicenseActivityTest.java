package it.ies.support.license.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    static String text(LicenseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabsShowTheLicenceFieldsAndItsModules() {
        Application app = RuntimeEnvironment.getApplication();
        // Generale expires in 2099 and Admin in 2020, so the module tab shows one valid row and
        // one expired row.
        JsonLicenseResponse licence = new Gson().fromJson("{\"messaggio\":\"OK\",\"user\":\"mario.rossi\",\"LicenseSerial\":\"LS-0042\","
                + "\"Seats\":\"5\",\"SeatsUsed\":\"2\",\"CreationDate\":\"01/01/2026\",\"expirationDate\":\"31/12/2099\",\"EnabledModules\":["
                + "{\"ModuleName\":\"Generale\",\"ModuleID\":\"3\",\"ExpirationDate\":\"31/12/2099 23:59:59\"},"
                + "{\"ModuleName\":\"Admin\",\"ModuleID\":\"7\",\"ExpirationDate\":\"01/01/2020 00:00:00\"}]}", JsonLicenseResponse.class);
        // The licence travels as an intent extra, so JsonLicenseResponse must stay Serializable or
        // Parcelable. ShowBackButton is passed as the string "1".
        Intent i = new Intent(app, LicenseActivity.class).putExtra("JsonLicense", licence)
                .putExtra("packageName", app.getPackageName()).putExtra("ShowBackButton", "1");
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, i).setup().visible().get();
        // Run the posted work so the first page of the pager exists before its fields are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals("LICENZA", tabs.getTabAt(0).getText().toString());
        assertEquals("MODULI", tabs.getTabAt(1).getText().toString());
        // The product name comes from the app's own app_name resource, not from the licence.
        assertEquals(app.getString(R.string.app_name), text(a, R.id.text_product_name));
        assertEquals("mario.rossi", text(a, R.id.text_license_user_name));
        assertEquals("LS-0042", text(a, R.id.text_license_code_name));
        // SeatsUsed and Seats are joined as "used su total totali": 2 and 5 give "2 su 5 totali".
        assertEquals("2 su 5 totali", text(a, R.id.text_license_number_name));
        assertEquals("01/01/2026", text(a, R.id.text_activation_name));
        assertEquals("31/12/2099", text(a, R.id.text_expiration_name));

        ((ViewPager2) a.findViewById(R.id.pagerLicense)).setCurrentItem(1, false);
        // Idle after switching to the second page so its list is created before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView modules = a.findViewById(R.id.listModules);
        assertEquals(2, modules.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row, independent of the rows the
        // ListView holds.
        TextView generale = modules.getAdapter().getView(0, null, modules).findViewById(R.id.textModuleExpiration);
        TextView admin = modules.getAdapter().getView(1, null, modules).findViewById(R.id.textModuleExpiration);
        assertEquals("Scadenza 31/12/2099 23:59:59", generale.getText().toString());
        // Only the prefix is fixed for an expired module; the rest of the text is not checked.
        assertTrue(admin.getText().toString().startsWith("Scaduto"));
    }
}
