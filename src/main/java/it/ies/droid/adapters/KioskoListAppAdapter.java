/*
 * Shows installed apps in a dynamic grid. Each cell shows the app's label and icon, both looked up
 * through the PackageManager. The constructor passes the shared list and the value 3 to
 * BaseDynamicGridAdapter. getView reads items straight from the same list by position.
 * onCheckedChanged writes a button's checked state back into the item named by the button's tag.
 */
package it.ies.droid.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.ies.droid.R;
import it.ies.droid.components.dynamicgrid.BaseDynamicGridAdapter;

import java.util.List;

/**
 * Gestione lista delle app
 */

public class KioskoListAppAdapter extends BaseDynamicGridAdapter implements CompoundButton.OnCheckedChangeListener {

    PackageManager packageManager;
    private final int resourceLayout;
    private final Context mContext;
    private final List<ApplicationInfoRestore> listApp;

    public KioskoListAppAdapter(Context context, int resource, List<ApplicationInfoRestore> listApp) {
        super(context, listApp, 3);
        this.resourceLayout = resource;
        this.mContext = context;
        this.packageManager = context.getPackageManager();
        this.listApp = listApp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            // Inflated with no parent, so each new cell is built standalone; recycled cells skip
            // this.
            view = vi.inflate(resourceLayout, null);
        }

        ApplicationInfoRestore p = listApp.get(position);

        if (p != null) {

            TextView tt1 = view.findViewById(R.id.textAppName);
            ImageView imageApp = view.findViewById(R.id.imgApp);

            // The label comes from applicationInfo, so every item here must be an installed-app
            // entry.
            String AppName = (String) packageManager.getApplicationLabel(p.applicationInfo);


            try {
                // If the package lookup fails, the icon is not set, and a recycled cell keeps the
                // icon of the app it showed before.
                imageApp.setImageDrawable(packageManager.getApplicationIcon(p.applicationInfo.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            tt1.setText(AppName);


        }

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        // Expects the tag to hold the item's list position; parseInt throws on a tag that is not
        // numeric.
        int pos = Integer.parseInt(compoundButton.getTag().toString());
        listApp.get(pos).setChecked(compoundButton.isChecked());


    }
}
