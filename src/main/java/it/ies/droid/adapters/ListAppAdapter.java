/*
 * Lists installed apps and not-installed store products as ApplicationInfoRestore rows. It keeps
 * the full list, listAppOriginal, and the shown list, listApp. filter and setNewList replace only
 * listApp, and getCount, getItem, getView and onCheckedChanged all index listApp, so positions
 * follow what is on screen. Installed rows take their label, icon and version from the
 * PackageManager and show either upload progress or update availability. Store rows use the
 * product's Base64 icon and its first release. Each check box carries its row position as a tag,
 * so onCheckedChanged can store the state and report to an OnListChange listener.
 */
package it.ies.droid.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.ies.droid.R;
import it.ies.droid.api.Release;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestione lista delle app
 */

public class ListAppAdapter extends ArrayAdapter<ApplicationInfoRestore> implements CompoundButton.OnCheckedChangeListener {

    PackageManager packageManager;
    private final int resourceLayout;
    private final Context mContext;
    /**
     * At first this is the same list object as listAppOriginal. filter then swaps in a new list,
     * so filtering never changes the original.
     */
    private List<ApplicationInfoRestore> listApp;
    private final List<ApplicationInfoRestore> listAppOriginal;
    private OnListChange mListChange;
    private final boolean showReleasInfo;
    private final boolean shoowKeyInfo;

    /**
     * Nothing resets this flag; getView only ever makes the box visible.
     */
    private boolean showCheckBox = false;

    public interface OnListChange {
        /**
         * Receives the size of the shown list after each check toggle, not the number of checked
         * rows.
         */
        void onNewListSize(int listSize);
    }

    public ListAppAdapter(Context mContext, int resource, List<ApplicationInfoRestore> listAppOriginal, boolean showReleasInfo, boolean showKeyInfo) {
        super(mContext, resource, listAppOriginal);
        this.resourceLayout = resource;
        this.mContext = mContext;
        this.packageManager = mContext.getPackageManager();
        this.listAppOriginal = listAppOriginal;
        this.listApp = listAppOriginal;
        this.showReleasInfo = showReleasInfo;
        this.shoowKeyInfo = showKeyInfo;
    }

    public void filter(final String text) {
        // Case-sensitive match on package name or label; an empty text keeps every app. Store-only
        // entries, whose applicationInfo is null, match on their public name.
        listApp = Lists.newArrayList(Iterables.filter(listAppOriginal, value -> value.applicationInfo == null
                ? String.valueOf(value.productInfo.PublicName).contains(text)
                : value.applicationInfo.packageName.contains(text) || packageManager.getApplicationLabel(value.applicationInfo).toString().contains(text)));
        // Needed so the list asks getCount again and redraws from the new listApp.
        notifyDataSetChanged();
    }

    /**
     * Returns the live shown list, including each row's checked flag, not a copy.
     */
    public List<ApplicationInfoRestore> getList() {
        return this.listApp;
    }

    @Override
    public int getCount() {
        // return the number of records
        return listApp != null ? listApp.size() : 0;
    }

    @Override
    public ApplicationInfoRestore getItem(int position) {
        // Overridden because the base ArrayAdapter holds the original list, which no longer lines
        // up with filtered positions.
        return listApp.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            view = vi.inflate(resourceLayout, null);
        }

        ApplicationInfoRestore p = listApp.get(position);

        if (p != null) {

            TextView tt1 = view.findViewById(R.id.textAppName);
            ImageView imageApp = view.findViewById(R.id.imgApp);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            TextView progressText = view.findViewById(R.id.progressText);
            TextView descriptionText = view.findViewById(R.id.descriptionText);
            TextView textUpdateIcon = view.findViewById(R.id.textUpdateIcon);
            // Hidden first because a recycled row may still show the icon from an earlier row that
            // had an update.
            textUpdateIcon.setVisibility(View.GONE);
            CheckBox ch = view.findViewById(R.id.checkApp);
            ch.setTag(position);
            // The listener is attached before setChecked. On a recycled box whose state differs,
            // setChecked fires onCheckedChanged with this row's tag, which stores the same value
            // again and notifies mListChange.
            ch.setOnCheckedChangeListener(this);
            ch.setChecked(p.getChecked());

            // Resets the colour, because update rows turn it red and recycled views keep that.
            descriptionText.setTextColor(ContextCompat.getColor(getContext(), R.color.IesDarkGray));

            if (showCheckBox) {
                ch.setVisibility(View.VISIBLE);
            }

            String AppName;

            if (!p.isNotInstalled()) {

                AppName = (String) packageManager.getApplicationLabel(p.applicationInfo);
                // Stays "0.0.0" when the package lookup fails; the version check below still runs
                // on that value.
                String currentAppVersion = "0.0.0";

                try {

                    PackageInfo pi = packageManager.getPackageInfo(p.applicationInfo.packageName, 0);
                    imageApp.setImageDrawable(packageManager.getApplicationIcon(p.applicationInfo.packageName));
                    currentAppVersion = pi.versionName;
                    // For example, a label "Foo" at version 2.1 becomes "Foo (Versione 2.1)".
                    AppName += " (Versione " + currentAppVersion + ")";

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // While in progress, the progress views replace the description. Once done, they
                // hide again and the description shows the completion text.
                if (p.getInProgress()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);

                    if (p.getDone()) {

                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        descriptionText.setText("Upload dati completato");
                        progressText.setText("Upload dati completato");
                        progressBar.setVisibility(View.GONE);
                        descriptionText.setVisibility(View.VISIBLE);

                    }

                } else {

                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Computed for every installed row but only shown when showReleasInfo is set;
                    // otherwise the row reads "--".
                    Release releaseInfo = p.getNewVersion(currentAppVersion);

                    if (showReleasInfo) {
                        if (releaseInfo != null) {
                            descriptionText.setText("Aggiornamento disponibile");
                            descriptionText.setTextColor(ContextCompat.getColor(getContext(), R.color.IesRed));
                            textUpdateIcon.setVisibility(View.VISIBLE);
                        } else
                            descriptionText.setText("Nessun aggiornamento disponibile");
                    } else
                        descriptionText.setText("--");
                }

            } else {

                // Store-only entry. If Icon is null, no bitmap is set and a recycled row keeps its
                // old image.
                String productName = p.productInfo.PublicName;

                if (p.productInfo.Icon != null) {

                    byte[] data = Base64.decode(p.productInfo.Icon, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    imageApp.setImageBitmap(bitmap);
                }


                // Shows the version of the first release, so Releases must hold at least one
                // entry.
                AppName = productName + " (Versione " + p.productInfo.Releases.get(0).Release + ")";


                descriptionText.setVisibility(View.VISIBLE);
                if (p.getInProgress()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);

                    if (p.getDone()) {
                        progressText.setText("Upload dati completato");
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            }

            tt1.setText(AppName);

            // Runs after both branches, so with key info on, this text replaces any description
            // set above.
            if (shoowKeyInfo)
                descriptionText.setText("Imposta tasti scelta rapida");

        }

        return view;
    }

    public void setOnListChange(OnListChange listChange) {
        this.mListChange = listChange;
    }

    public void setNewList(ArrayList<ApplicationInfoRestore> newList) {
        // Replaces only the shown list. A later filter call rebuilds from listAppOriginal and
        // drops this list.
        this.listApp = newList;
        notifyDataSetChanged();
    }

    public void showCheckBox() {
        this.showCheckBox = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        int pos = Integer.parseInt(compoundButton.getTag().toString());
        listApp.get(pos).setChecked(compoundButton.isChecked());
        if (this.mListChange != null)
            this.mListChange.onNewListSize(listApp.size());
    }
}
