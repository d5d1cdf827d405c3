/*
 * Shows a license reply on two swipeable tabs, the license summary and the module list. onCreate
 * reads the reply and options from the launching Intent, then builds a ViewPager2 whose adapter
 * creates each tab's fragment from the licenseResponse and packageName fields, so those must be
 * set before the pager asks for pages. The activity is also the interaction listener for both
 * fragments and only logs the Uri it receives.
 */
package it.ies.support.license.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

import timber.log.Timber;

public class LicenseActivity extends AppCompatActivity implements ModulesFragment.OnFragmentInteractionListener, LicenseFragment.OnFragmentInteractionListener {

    private static final String TAG = "LICENSE_ACTIVITY";

    JsonLicenseResponse licenseResponse;

    //informazioni aggiuntive
    private String packageName; //necessario per determinare il nome dell'applicazione

    LicenseFragment licenseFragment;
    ModulesFragment modulesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);
        Intent intent = getIntent();
        // Any value for ShowBackButton, even an empty string, turns on the up arrow; only an
        // absent extra leaves it off.
        String showButton = intent.getStringExtra("ShowBackButton");
        if(showButton != null)
        {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }


        licenseResponse = (JsonLicenseResponse)intent.getSerializableExtra("JsonLicense");

        packageName = intent.getStringExtra("packageName");
        // A missing name, or one shorter than two characters, falls back to this app's own
        // package, so the license tab then labels the current application.
        if(packageName == null || packageName.length() < 2) packageName = getPackageName();

        ViewPager2 viewPager = findViewById(R.id.pagerLicense);
        ViewPagerAdapter2 adapter = new ViewPagerAdapter2(this);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        String tab_title[] = {"LICENZA","MODULI"};
        // Each tab takes its title from tab_title by position, so the array order must match
        // createFragment: 0 is the license page, 1 the modules page.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(tab_title[position]));
        mediator.attach();
    }



    // FRAGMENT MANAGER

    public class ViewPagerAdapter2 extends FragmentStateAdapter {

        public ViewPagerAdapter2(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if(position == 0)
                return LicenseFragment.newInstance(licenseResponse, packageName);
             // Every position other than 0 yields the modules page; getItemCount keeps positions
             // to 0 and 1.
             return ModulesFragment.newInstance(licenseResponse);
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }


    //________________________________________________________

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow simply closes this screen.
        finish();
        return true;
    }

    /**
     *
     * EVENTI
     */


    @Override
    public void onFragmentInteraction(Uri uri) {
        Timber.tag(TAG).d("FRAGMENT INTERACTION %s", uri);
    }
}
