/*
 * Lists the releases of a single app. Each release row shows the version name, the release date
 * and the description, plus up to three chips. The test chip appears when the type is "Test". The
 * update chip appears when isNewVersion accepts the current version. The installed chip appears
 * for the matching version of an app that is already installed.
 */
package it.ies.droid.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ies.droid.R;
import it.ies.droid.api.Release;

import java.util.List;

/**
 * Gestione lista delle app
 */

public class ListNewAppAdapter extends ArrayAdapter<Release> {

    PackageManager packageManager;
    private final int resourceLayout;
    private final Context mContext;
    private final List<Release> listApp;
    private final String currentVersion;
    private final boolean alreadyInstalled;

    public ListNewAppAdapter(Context mContext, int resource, List<Release> listApp, String currentVersion, boolean alreadyInstalled) {
        super(mContext, resource, listApp);
        this.resourceLayout = resource;
        this.mContext = mContext;
        this.packageManager = mContext.getPackageManager();
        this.currentVersion = currentVersion;
        this.alreadyInstalled = alreadyInstalled;
        this.listApp = listApp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            view = vi.inflate(resourceLayout, null);
        }

        Release p = listApp.get(position);

        if (p != null) {

            TextView tt1 = view.findViewById(R.id.textAppName);
            TextView descriptionText = view.findViewById(R.id.descriptionText);
            TextView textAppVersion = view.findViewById(R.id.textAppVersion);

            TextView tv1 = view.findViewById(R.id.debugChip);
            TextView tv2 = view.findViewById(R.id.updateChip);
            TextView tv3 = view.findViewById(R.id.installedChip);

            if (p.Type.equals("Test"))
                tv1.setVisibility(View.VISIBLE);
            else
                tv1.setVisibility(View.GONE);

            // Every chip's visibility is set on each call, because recycled rows keep whatever
            // state they had before.
            if (p.isNewVersion(currentVersion))
                tv2.setVisibility(View.VISIBLE);
            else
                tv2.setVisibility(View.GONE);


            // This check comes after the update chip, so for an installed app's own version the
            // installed chip takes the update chip's place.
            if (p.isSameVersion(currentVersion) && this.alreadyInstalled) {
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.VISIBLE);
            } else
                tv3.setVisibility(View.GONE);

            tt1.setText(p.Release);


            // The label reads "del " followed by ReleaseDate as given, with no date formatting.
            textAppVersion.setText(String.format("del %s", p.ReleaseDate));


            // Both a null and an empty description show "--".
            if (p.Description != null && p.Description.length() > 0)
                descriptionText.setText(p.Description);
            else
                descriptionText.setText("--");

        }

        return view;
    }

}
