/*
 * Lists the key entries available for this device model and opens TastiActivity to configure the
 * one tapped. onCreate shows the Bluetooth adapter name, or a permission notice, plus the device
 * model, then fills the list. onResume fills it again, so each return to the screen rebuilds the
 * list from Utils.getAvailableKeys. A tap passes the entry's key string to TastiActivity as the
 * KEY_TAKED extra.
 */
package it.ies.droid;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.ies.droid.adapters.KeyAdapter;
import it.ies.support.utils.Utils;

import java.util.ArrayList;

import timber.log.Timber;

public class AppTastiActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "TASTI_ACTIVITY";
    private ListView listAPP;
    KeyAdapter appAdapter;
    private ArrayList<JsonElement> avaKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is null when the theme has none, so the up arrow is enabled only when an
        // action bar exists.
        ActionBar actionBar = getSupportActionBar();

        setContentView(R.layout.activity_app_tasti);

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione Tasti Rapidi");

        TextView textDeviceName = findViewById(R.id.textDeviceName);
        TextView textModelName = findViewById(R.id.textDeviceModel);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // From API 31 reading the adapter name needs BLUETOOTH_CONNECT; without it a notice is
        // shown instead. getDefaultAdapter() returns null on devices without Bluetooth.
        if (Build.VERSION.SDK_INT >= 31 &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            textDeviceName.setText(getString(R.string.Autorizzazioni_BT));
        } else if (mBluetoothAdapter != null) {
            String deviceName = mBluetoothAdapter.getName();
            textDeviceName.setText(deviceName);
        }

        textModelName.setText("Modello " + Build.MODEL);

        listAPP = findViewById(R.id.listAPP);

        // On first start, initData runs here and again in onResume, which always follows onCreate.
        initData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();
        initData();
    }

    private void initData() {

        // Lists.newArrayList copies the returned elements into an ArrayList, so onItemClick can
        // index avaKeys by list position.
        avaKeys = Lists.newArrayList(Utils.getAvailableKeys(Build.MODEL));

        appAdapter = new KeyAdapter(this, R.layout.single_key_item, avaKeys);

        listAPP.setAdapter(appAdapter);
        listAPP.setTag("INSTALLED");
        listAPP.setOnItemClickListener(this);

    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent newConfig = new Intent(this, TastiActivity.class);
        // Each element is cast to JsonObject and must have a string key property; position indexes
        // avaKeys, the same list the adapter was built from.
        newConfig.putExtra("KEY_TAKED", ((JsonObject) avaKeys.get(position)).get("key").getAsString());
        startActivity(newConfig);

    }
}
