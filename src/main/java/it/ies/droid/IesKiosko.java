/*
 * Acts as a locked-down launcher. It shows only the installed apps whose package names appear in
 * either kiosk allow-list stored in shared preferences, in a drag-reorderable grid, under an
 * optional info box and over an optional background image. loadApps rebuilds the list, adapter,
 * listeners and background on every onResume, so changes made in the kiosk settings screens appear
 * on return. The drag order lives only in the in-memory list and is rebuilt from the package
 * manager on the next reload. Tapping an item launches its app, and the back button does nothing.
 */
package it.ies.droid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.common.collect.Iterables;

import it.ies.droid.adapters.ApplicationInfoRestore;
import it.ies.droid.adapters.KioskoListAppAdapter;
import it.ies.droid.components.dynamicgrid.DynamicGridView;
import it.ies.support.utils.InfoUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class IesKiosko extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Backing list shared with kioskoAppAdapter. Grid positions index into it, so drag swaps and
     * clicks must both use this same instance.
     */
    private ArrayList<ApplicationInfoRestore> iesApp = new ArrayList<>();


    private KioskoListAppAdapter kioskoAppAdapter;
    private DynamicGridView appGridView;
    private TextView textBoxInfo;
    private SharedPreferences sharedPref;
    private ConstraintLayout mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_kiosko);

        mainView =  this.findViewById(R.id.mainView);
        appGridView =  this.findViewById(R.id.appGridView);
        textBoxInfo =  this.findViewById(R.id.textBoxInfo);
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        loadApps();
    }

    private void loadApps() {
        // A fresh list replaces the old one, and a new adapter is created below to point at it.
        iesApp = new ArrayList<>();

        // Missing preferences yield empty sets, so nothing is shown until apps are allowed in the
        // settings screens.
        Set<String> iesAlloweds = sharedPref.getStringSet("KIOSKO_IES_ALLOWED", new HashSet<String>());
        Set<String> otherAlloweds = sharedPref.getStringSet("KIOSKO_OTHER_ALLOWED", new HashSet<String>());

        PackageManager packageManager = this.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);



        // A package appears once even if it is in both sets, because each installed app is tested
        // once.
        Iterable<ApplicationInfo> list = Iterables.filter(packages,
                app -> iesAlloweds.contains(app.packageName) || otherAlloweds.contains(app.packageName)
        );

        for(ApplicationInfo app : list) {
            iesApp.add(new ApplicationInfoRestore(app));
        }

        kioskoAppAdapter =  new KioskoListAppAdapter(this, R.layout.list_kiosko_app_item, iesApp);
        appGridView.setAdapter(kioskoAppAdapter);
        appGridView.setTag("KIOSKO_APP");
        appGridView.setOnItemClickListener(this);

        boolean infoVisibility =  sharedPref.getBoolean("KIOSKO_INFO_ENABLED", true);
        String boxInfoText  = sharedPref.getString("KIOSKO_INFO_TITLE", "");
        String deviceID  = InfoUtils.getDeviceID(this);
        String model  = InfoUtils.getDescription();
        String nomeCliente = sharedPref.getString("IES_DEVICENAME", "");

        // The text is always built, but KIOSKO_INFO_ENABLED (default true) decides whether the box
        // is shown. The device name comes from IES_DEVICENAME and the title from
        // KIOSKO_INFO_TITLE.
        textBoxInfo.setText(String.format("%s\nNome: %s \nModello: %s \nIMEI: %s", boxInfoText, nomeCliente, model, deviceID));
        if(infoVisibility) {
            textBoxInfo.setVisibility(View.VISIBLE);
        } else {
            textBoxInfo.setVisibility(View.GONE);
        }

        // A long press starts edit mode and a drop ends it, so dragging is only possible right
        // after a long press.
        appGridView.setOnDropListener(() -> appGridView.stopEditMode());


        appGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                Timber.tag("KIOSKO_DRAG").d("drag started at position %s", position);
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                Timber.tag("KIOSKO_DRAG").d("drag item position changed from %d to %d", oldPosition, newPosition);

                // Swaps the two entries rather than shifting the ones between. For example, with
                // apps A,B,C,D, a change from 0 to 2 gives C,B,A,D.
                ApplicationInfoRestore oldObj = iesApp.get(oldPosition);
                ApplicationInfoRestore newObj = iesApp.get(newPosition);

                iesApp.set(oldPosition, newObj);
                iesApp.set(newPosition, oldObj);
                kioskoAppAdapter.notifyDataSetChanged();
            }
        });

        appGridView.setOnItemLongClickListener((parent, view, position, id) -> {
            appGridView.startEditMode(position);
            return true;
        });

        // The path is the file path stored by IesKioskoSettings; an empty string means no custom
        // background.
        String backgroundPath = sharedPref.getString("KIOSKO_BACKGROUND", "");
        if(!backgroundPath.equals("")) {
            Bitmap bitmap = BitmapFactory.decodeFile(backgroundPath);
            // create drawable from the bitmap
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            mainView.setBackground(drawable);
        }
    }

    /**
     * Swallows the back press so the kiosk cannot be left with the back button.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadApps();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position matches iesApp because the adapter shows that list in its current, possibly
        // swapped, order.
        ApplicationInfoRestore app = iesApp.get(position);
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(app.applicationInfo.packageName);

        // apps without a launcher entry have no launch intent
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }
}
