/*
 * Shows a menu of peripheral categories and starts the matching screen for the entry tapped.
 * onCreate fills the header with the Bluetooth adapter name and the device model. It then tags the
 * four IesMore entries and routes their clicks to onClick, which dispatches on the tag string. The
 * function-key entry opens only when the current license enables it.
 */
package it.ies.droid;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;
import it.ies.support.license.JsonLicenseResponse;

public class PerifericheActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_periferiche);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Impostazione del titolo della pagina
        setTitle("Gestione Periferiche");

        // Impostazione delle informazioni visualizzate nel cartellino iniziale

        TextView txtDeviceName = findViewById(R.id.textDeviceName);
        TextView txtMdel = findViewById(R.id.textDeviceModel);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // From Android 12 (API S) the adapter name needs BLUETOOTH_CONNECT; without it a
        // permission notice is shown, and with no adapter the field keeps its layout text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            txtDeviceName.setText(getString(R.string.Autorizzazioni_BT));
        } else if (mBluetoothAdapter != null) {
            txtDeviceName.setText(mBluetoothAdapter.getName());
        }

        IesMore morePeriferiche=findViewById(R.id.morePeriferiche);
        IesMore moreStampanti=findViewById(R.id.moreStampanti);
        IesMore moreTastiFunzione=findViewById(R.id.moreTastiFunzione);
        IesMore moreGPS=findViewById(R.id.moreGPS);

        // These tags are the exact case labels in onClick; a tag not listed there does nothing
        // when tapped.
        morePeriferiche.setTag("PERIFERICHE");
        moreStampanti.setTag("STAMPANTI");
        moreTastiFunzione.setTag("TASTI");
        moreGPS.setTag("GPS");

        morePeriferiche.setOnClickListener(this);
        moreStampanti.setOnClickListener(this);
        moreTastiFunzione.setOnClickListener(this);
        moreGPS.setOnClickListener(this);

        txtMdel.setText("Modello " + Build.MODEL);


    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
       // Switching on a String throws NullPointerException for a null tag, so every view using
       // this listener must carry a tag.
       switch ((String) v.getTag()){
           case "PERIFERICHE":
               startActivity(new Intent(this, LettoriActivity.class));
               break;
           case "STAMPANTI":
               startActivity(new Intent(this, StampantiActivity.class));
               break;
           case "TASTI":
               // The function-key screen opens only when a license is loaded and IsModuleEnable
               // reports the "Tasti Rapidi" module on; a null license falls to the toast without
               // calling it.
               JsonLicenseResponse lic= ((DroidApplication) getApplication()).getCurrentLicense();
               boolean TastiRapidiEnabled=lic!=null && lic.IsModuleEnable("Tasti Rapidi",false);
               if(TastiRapidiEnabled) startActivity(new Intent(this, AppTastiActivity.class));
               else IesToast.ShowIesToast(this,"funzionalità non disponibile",Toast.LENGTH_SHORT).show();
               break ;
           case "GPS":
               startActivity(new Intent(this, GPSActivity.class));
               break;
       }

    }
}
