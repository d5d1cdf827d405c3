/*
 * Edits the kiosk look and behaviour stored in shared preferences and read by IesKiosko.
 * KIOSKO_INFO_ENABLED holds the info-widget toggle, KIOSKO_INFO_TITLE the info title, and
 * KIOSKO_BACKGROUND the background image file path. An entry also opens IesKioskoApps for app
 * selection. compileInfo pushes the stored toggle into the slide. Title edits go through a dialog.
 * The background goes through the system content picker, whose result returns to onActivityResult
 * under RESULT_LOAD_IMAGE.
 */
package it.ies.droid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.droid.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;

public class IesKioskoSettings extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPref;
    private IesSlide infoSlide;
    private IesThemeInfo theme;
    /**
     * Request code used to recognise the image picker's result in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1256;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_kiosko_settings);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Impostazioni Kiosko");

        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        IesMore appMore = (IesMore) this.findViewById(R.id.moreKioskoApp);
        appMore.setTag("KIOSKO_APP");
        appMore.setOnClickListener(this);

        infoSlide = (IesSlide) this.findViewById(R.id.infoSlide);
        infoSlide.setTag("SLIDE_INFO");
        infoSlide.setOnClickListener(this);

        IesMore moreTitle = (IesMore) this.findViewById(R.id.moreKioskoTitle);
        moreTitle.setTag("KIOSKO_TITLE");
        moreTitle.setOnClickListener(this);

        IesMore moreBackground = (IesMore) this.findViewById(R.id.moreBackground);
        moreBackground.setTag("KIOSKO_BACKGROUND");
        moreBackground.setOnClickListener(this);

        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        // Loads the stored toggle into the slide before onResume, which writes the slide state
        // back, so the stored value is preserved rather than overwritten.
        compileInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Persists the slide's current state each time the screen returns to the foreground.
        sharedPref.edit().putBoolean("KIOSKO_INFO_ENABLED", infoSlide.isChecked()).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * A never-stored flag counts as enabled, matching the default IesKiosko uses when deciding
     * whether to show the box.
     */
    public void compileInfo() {
        boolean status = sharedPref.getBoolean("KIOSKO_INFO_ENABLED", true);
        infoSlide.setSlideStatus(status);
        if(status) {
            infoSlide.setDescription("Widget Informazioni abilitato");
        } else {
            infoSlide.setDescription("Widget Informazioni disabilitato");
        }
    }


    /**
     * The dialog is pre-filled with the current title. Cancel discards edits, and Ok stores the
     * text as typed, including an empty string, which shows no title line.
     */
    private void askForNewName() {
        String oldName = sharedPref.getString("KIOSKO_INFO_TITLE", "");

        EditText editText = new EditText(this);
        editText.setText(oldName);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Cambia titolo")
                .setView(editText)
                .setCancelable(true)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog1, which) -> {
                    String newName = editText.getText().toString();
                    writeNewName(newName);
                })
                .create();
        dialog.show();
        theme.getDialogDivider(dialog, this);
    }

    private void writeNewName(String newName) {
        sharedPref.edit().putString("KIOSKO_INFO_TITLE", newName).commit();
        compileInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's own request code is handled, and a cancelled pick leaves the stored
        // background unchanged.
        if(requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                // A file path is stored, not the URI, because IesKiosko loads the background with
                // BitmapFactory.decodeFile.
                String path = getRealPathFromURI(selectedImage);
                if (path != null) {
                    sharedPref.edit().putString("KIOSKO_BACKGROUND", path).commit();
                    IesToast.ShowIesToast(this, "Sfondo aggiornato con successo", Toast.LENGTH_LONG).show();
                } else {
                    IesToast.ShowIesToast(this, "Impossibile impostare lo sfondo", Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries the content URI for the MediaStore DATA column, running the loader synchronously on
     * the calling thread. Returns null when no cursor comes back, the column is absent or there
     * are no rows; otherwise it returns the first row's value.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(this, contentURI, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index >= 0 && cursor.moveToFirst()) {
            result = cursor.getString(column_index);
        }
        cursor.close();
        return result;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();

        if(tag.equals("SLIDE_INFO")) {
            sharedPref.edit().putBoolean("KIOSKO_INFO_ENABLED", infoSlide.isChecked()).commit();
            compileInfo();
        }

        if(tag.equals("KIOSKO_APP")) {
            startActivity(new Intent(this, IesKioskoApps.class));
        }

        if(tag.equals("KIOSKO_TITLE")) {
            askForNewName();
        }

        // Lets the user pick any image provider; the chosen URI arrives in onActivityResult.
        if(tag.equals("KIOSKO_BACKGROUND")) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            IesKioskoSettings.this.startActivityForResult(intent, RESULT_LOAD_IMAGE);
        }
    }

}
