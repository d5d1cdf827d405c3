package it.ies.support.drawer;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;

/** A host app's drawer screen, as the MDB hosts build it: a DrawerLayout with the drawer fragment. */
public class DrawerHostActivity extends IesDrawerActivity {

    final List<Integer> selected = new ArrayList<>();
    int userLogins, additionalInfos;
    IesNavigationDrawerFragment drawer;
    String bigText = "12 km";
    private IesThemeInfo theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.IesDarkGreen, R.color.IesRed, R.drawable.ic_lock_solid, "Test");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the drawer views use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        DrawerLayout layout = new DrawerLayout(this);
        FrameLayout content = new FrameLayout(this);
        // Tests place the fragment under test in R.id.container.
        content.setId(R.id.container);
        layout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout drawerFrame = new FrameLayout(this);
        // The drawer frame only needs some id to host a fragment. A generated one cannot clash
        // with R.id.container.
        drawerFrame.setId(View.generateViewId());
        // 600 px wide on the start edge, so DrawerLayout treats this frame as the drawer.
        layout.addView(drawerFrame, new DrawerLayout.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(layout);
        drawer = new IesNavigationDrawerFragment();
        // commitNow makes the fragment's view exist before setUp is called on it.
        getSupportFragmentManager().beginTransaction().add(drawerFrame.getId(), drawer).commitNow();
        drawer.setUp(drawerFrame.getId(), layout);
    }

    @Override
    public ArrayList<ObjectDrawerItem> getMenuItems() {
        ArrayList<ObjectDrawerItem> items = new ArrayList<>();
        items.add(new ObjectDrawerItem(R.drawable.ic_drawer, "Classi", true, R.color.White, R.color.IesLowGray2));
        items.add(new ObjectDrawerItem(R.drawable.ic_drawer, "Documenti", false, R.color.White, R.color.IesLowGray2));
        // The exit row uses the other constructor. It sits at index 2, matching getExitMenuItem.
        items.add(new ObjectDrawerItem(R.drawable.ic_lock_solid, "Esci", false, R.drawable.ic_drawer));
        return items;
    }

    @Override
    public int getExitMenuItem() {
        // Index of "Esci" in getMenuItems.
        return 2;
    }

    @Override
    public String getAppName() {
        return "MDB Test";
    }

    @Override
    public int getAppLogo() {
        return R.drawable.ic_lock_solid;
    }

    @Override
    public String getAdditionalInfoBigText() {
        // Mutable so a test can drop the info panel by setting it to null and redrawing.
        return bigText;
    }

    @Override
    public String getAdditionalInfoSmallText() {
        // With no small text, the drawer hides that line.
        return null;
    }

    @Override
    public String getAdditionalInfoLogo() {
        return "\uf1b9";
    }

    @Override
    public String getAdditionalInfoPerc() {
        // Shown with a trailing percent sign as "42%".
        return "42";
    }

    @Override
    public boolean showUserInfo() {
        return true;
    }

    @Override
    public void goToAdditionalInfo() {
        additionalInfos++;
    }

    @Override
    public void goToMDBUserLogin() {
        userLogins++;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        selected.add(position);
    }

    @Override
    public void setIesThemeInfo(IesThemeInfo iesThemeInfo) {
        theme = iesThemeInfo;
    }

    @Override
    public IesThemeInfo getIesThemeInfo() {
        return theme;
    }
}
