/*
 * Configures which apps the kiosk shows, using two tabs: I&S apps and all other apps. The pager
 * adapter creates one AppListFragment per tab and passes its index as the "object" argument.
 * getAppList builds the list for an index by splitting installed packages on whether their names
 * contain "it.ies". It marks as checked those already in that tab's allow-list preference
 * (KIOSKO_IES_ALLOWED or KIOSKO_OTHER_ALLOWED), the same sets IesKiosko reads.
 */
package it.ies.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.Iterables;

import it.ies.droid.adapters.ApplicationInfoRestore;
import it.ies.droid.components.IesSlide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IesKioskoApps extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPref;
    private IesSlide infoSlide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_kiosko_apps);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Impostazioni Kiosko");

        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        // One page per app group; the TabLayout below takes its tab labels from getPageTitle.
        AppListPagerAdapter chatPagerAdapter = new AppListPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pagerApp);
        mViewPager.setAdapter(chatPagerAdapter);


        TabLayout tabLayout = findViewById(R.id.tabLayoutApp);
        tabLayout.setupWithViewPager(mViewPager);

        compileInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();

        if(tag.equals("SLIDE_INFO")) {
            sharedPref.edit().putBoolean("KIOSKO_INFO_ENABLED", infoSlide.isChecked()).commit();
            compileInfo();
        }
    }

    /**
     * Type 0 selects packages whose name contains "it.ies" and the KIOSKO_IES_ALLOWED set. Type 1
     * selects all other packages and KIOSKO_OTHER_ALLOWED. For example, "it.ies.droid" lands in
     * type 0 and is checked only if KIOSKO_IES_ALLOWED holds that exact name. The match is a
     * substring test anywhere in the package name. A new list is built from the package manager on
     * each call.
     */
    public ArrayList<ApplicationInfoRestore> getAppList(int type) {
        String preferenceTag = type == 0 ? "KIOSKO_IES_ALLOWED" : "KIOSKO_OTHER_ALLOWED";

        Set<String> alloweds = sharedPref.getStringSet(preferenceTag, new HashSet<String>());

        ArrayList<ApplicationInfoRestore> list = new ArrayList<ApplicationInfoRestore>();

        PackageManager packageManager = this.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // The two filters are complementary, so each installed package falls into exactly one of
        // the two tabs.
        Iterable<ApplicationInfo> iesList= Iterables.filter(packages, app -> {
            if (app.packageName.contains("it.ies")) {
                return true;
            }
            return false;
        });

        Iterable<ApplicationInfo> list2= Iterables.filter(packages, app -> {
            if (!app.packageName.contains("it.ies")) {
                return true;
            }
            return false;
        });


        Iterable<ApplicationInfo> useIterable = type == 1 ? list2 : iesList;

        for(ApplicationInfo app : useIterable) {
            ApplicationInfoRestore restore = new ApplicationInfoRestore(app);
            restore.setChecked(alloweds.contains(restore.applicationInfo.packageName));
            list.add(restore);
        }
        return list;
    }

    /**
     * Empty body, kept so the calls above compile and do nothing.
     */
    public void compileInfo() {

    }

    /**
     * getItem builds a new fragment each time it is asked, carrying only the page index that
     * getAppList uses as its type.
     */
    public static class AppListPagerAdapter extends FragmentStatePagerAdapter {
        public AppListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new AppListFragment();
            Bundle args = new Bundle();
            // Our object is just an integer :-P
            args.putInt("object", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two list types accepted by getAppList.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position==0) {
                return "App I&S";
            } else {
                return "Altre App";
            }
        }
    }
}
