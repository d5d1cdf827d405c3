package it.ies.support.drawer;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.components.identificazione.NFCReciver;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;

/**
 * Host of the navigation drawer: supplies its menu, header and info panel, keeps the current user
 * and vehicle, and hands NFC tags read in the foreground to the registered NFCReciver.
 */
public abstract class IesDrawerActivity extends AppCompatActivity
        implements IesNavigationDrawerFragment.NavigationDrawerCallbacks, IesThemeInfoElement {

    private User currentUser;
    private Mezzo currentMezzo;
    private NFCReciver nfcCaller;

    public abstract ArrayList<ObjectDrawerItem> getMenuItems();

    public abstract int getExitMenuItem();

    public abstract String getAppName();

    public abstract int getAppLogo();

    public abstract String getAdditionalInfoBigText();

    public abstract String getAdditionalInfoSmallText();

    public abstract String getAdditionalInfoLogo();

    public abstract String getAdditionalInfoPerc();

    public abstract boolean showUserInfo();

    public abstract void goToAdditionalInfo();

    public abstract void goToMDBUserLogin();

    public User getCurrentUser() {
        return currentUser;
    }

    public Mezzo getCurrentMezzo() {
        return currentMezzo;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
        redrawDrawer();
    }

    public void setUser(User user) {
        setCurrentUser(user);
    }

    public void setCurrentMezzo(Mezzo mezzo) {
        currentMezzo = mezzo;
        redrawDrawer();
    }

    public void setMezzo(Mezzo mezzo) {
        setCurrentMezzo(mezzo);
    }

    public void setSectionTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    public void setNFCCaller(NFCReciver caller) {
        nfcCaller = caller;
    }

    /**
     * Redraws each drawer fragment that has a view, keeping its selected position, so it shows the
     * current user and vehicle.
     */
    private void redrawDrawer() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof IesNavigationDrawerFragment && f.getView() != null) {
                IesNavigationDrawerFragment drawer = (IesNavigationDrawerFragment) f;
                drawer.redrawItems(drawer.getmCurrentSelectedPosition());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) return;
        // SINGLE_TOP brings the tag to this running activity through onNewIntent rather than to a
        // new instance.
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 a mutability flag is required. It must be mutable so the system can add
        // the tag extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // With no filters or tech lists, every tag goes to this activity while it is in the
        // foreground.
        nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, flags), null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to be turned off before the activity leaves the foreground.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Tags that arrive with no registered caller are dropped.
        if (tag == null || nfcCaller == null) return;
        StringBuilder tagID = new StringBuilder();
        for (byte b : tag.getId()) {
            // Lowercase hex without padding, each byte followed by a space: bytes 04 A1 give "4 a1
            // ".
            tagID.append(Integer.toHexString(b & 0xff)).append(" ");
        }
        nfcCaller.newNFCScanned(tagID.toString());
    }
}
