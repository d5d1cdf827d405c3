package it.ies.droid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.ies.droid.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick-key settings of one key ("KEY_TAKED" = key code). For a SHORT and a LONG press it writes
 * what AccessibilityKeyDetector reads: &lt;code&gt;_&lt;dur&gt;_APP (package), _ACTION (a "key" of
 * Utils.getAppActions for that app; "NONE" = unset), _VIBRO ("YES"), _SUONO ("1"-"3" or "testo")
 * and _TESTO_SUONO.
 */
public class TastiActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String[] SOUNDS = {"Nessuno", "Beep breve", "Beep medio", "Beep lungo", "Testo parlato"};
    private static final String[] SOUND_CODES = {"NONE", "1", "2", "3", "testo"};

    private SharedPreferences sharedPref;
    private IesThemeInfo theme;
    private String keyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasti);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        keyCode = getIntent().getStringExtra("KEY_TAKED");
        setTitle("Tasto " + keyCode);
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        ((TextView) findViewById(R.id.textDeviceName)).setText(String.format("Codice tasto %s", keyCode));
        ((TextView) findViewById(R.id.textDeviceModel)).setText(String.format("Modello %s", Build.MODEL));

        int[][] ids = {
                {R.id.moreShortApp, R.id.moreShortAction, R.id.slideShortVibro, R.id.moreShortSuono},
                {R.id.moreLongApp, R.id.moreLongAction, R.id.slideLongVibro, R.id.moreLongSuono}};
        String[] durations = {"SHORT", "LONG"};
        String[] fields = {"APP", "ACTION", "VIBRO", "SUONO"};
        for (int d = 0; d < 2; d++) {
            for (int f = 0; f < 4; f++) {
                View v = findViewById(ids[d][f]);
                v.setTag(durations[d] + "_" + fields[f]);
                v.setOnClickListener(this);
            }
        }
        compileInfo();
    }

    private String key(String duration, String field) {
        return String.format("%s_%s_%s", keyCode, duration, field);
    }

    private void compileInfo() {
        describe("SHORT", R.id.moreShortApp, R.id.moreShortAction, R.id.slideShortVibro, R.id.moreShortSuono);
        describe("LONG", R.id.moreLongApp, R.id.moreLongAction, R.id.slideLongVibro, R.id.moreLongSuono);
    }

    private void describe(String duration, int app, int action, int vibro, int suono) {
        String pkg = sharedPref.getString(key(duration, "APP"), "NONE");
        ((IesMore) findViewById(app)).setDescription(pkg.equals("NONE") ? "Nessuna" : appLabel(pkg));
        ((IesMore) findViewById(action)).setDescription(actionDescription(sharedPref.getString(key(duration, "ACTION"), "NONE")));
        IesSlide slide = findViewById(vibro);
        boolean vib = sharedPref.getString(key(duration, "VIBRO"), "NONE").equals("YES");
        if (slide.isChecked() != vib) slide.setSlideStatus(vib);
        String s = sharedPref.getString(key(duration, "SUONO"), "NONE");
        String label = SOUNDS[0];
        for (int i = 0; i < SOUND_CODES.length; i++) if (SOUND_CODES[i].equals(s)) label = SOUNDS[i];
        if (s.equals("testo")) label += ": " + sharedPref.getString(key(duration, "TESTO_SUONO"), "Operazione Eseguita");
        ((IesMore) findViewById(suono)).setDescription(label);
    }

    private String appLabel(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    private String actionDescription(String actionKey) {
        for (JsonElement e : Utils.getAppActions()) {
            if (((JsonObject) e).get("key").getAsString().equals(actionKey))
                return ((JsonObject) e).get("description").getAsString();
        }
        return "Nessuna";
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        String duration = tag.substring(0, tag.indexOf('_'));
        switch (tag.substring(tag.indexOf('_') + 1)) {
            case "APP":
                chooseApp(duration);
                break;
            case "ACTION":
                chooseAction(duration);
                break;
            case "VIBRO":
                String vib = ((IesSlide) v).isChecked() ? "YES" : "NO";
                if (!vib.equals(sharedPref.getString(key(duration, "VIBRO"), "NO")))
                    sharedPref.edit().putString(key(duration, "VIBRO"), vib).commit();
                break;
            case "SUONO":
                chooseSound(duration);
                break;
        }
    }

    /**
     * The installed apps that have actions in Utils.getAppActions, plus "Nessuna" to clear the key.
     */
    private void chooseApp(String duration) {
        List<String> pkgs = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        pkgs.add("NONE");
        labels.add("Nessuna");
        for (JsonElement e : Utils.getAppActions()) {
            String pkg = ((JsonObject) e).get("app").getAsString();
            if (!pkgs.contains(pkg) && getPackageManager().getLaunchIntentForPackage(pkg) != null) {
                pkgs.add(pkg);
                labels.add(appLabel(pkg));
            }
        }
        show("Applicazione", labels.toArray(new String[0]), which -> {
            sharedPref.edit().putString(key(duration, "APP"), pkgs.get(which))
                    .putString(key(duration, "ACTION"), "NONE").commit();
            compileInfo();
        });
    }

    private void chooseAction(String duration) {
        String pkg = sharedPref.getString(key(duration, "APP"), "NONE");
        if (pkg.equals("NONE")) {
            IesToast.ShowIesToast(this, "Selezionare prima l'applicazione", 0).show();
            return;
        }
        List<String> keys = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (JsonElement e : Utils.getAppActions()) {
            JsonObject o = (JsonObject) e;
            if (o.get("app").getAsString().equals(pkg) && !keys.contains(o.get("key").getAsString())) {
                keys.add(o.get("key").getAsString());
                labels.add(o.get("description").getAsString());
            }
        }
        show("Azione", labels.toArray(new String[0]), which -> {
            sharedPref.edit().putString(key(duration, "ACTION"), keys.get(which)).commit();
            compileInfo();
        });
    }

    private void chooseSound(String duration) {
        show("Suono", SOUNDS, which -> {
            sharedPref.edit().putString(key(duration, "SUONO"), SOUND_CODES[which]).commit();
            if (SOUND_CODES[which].equals("testo")) askPhrase(duration);
            compileInfo();
        });
    }

    private void askPhrase(String duration) {
        EditText input = new EditText(this);
        input.setText(sharedPref.getString(key(duration, "TESTO_SUONO"), "Operazione Eseguita"));
        AlertDialog alert = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Testo da pronunciare")
                .setView(input)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog, which) -> {
                    sharedPref.edit().putString(key(duration, "TESTO_SUONO"), input.getText().toString()).commit();
                    compileInfo();
                })
                .create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private interface Choice {
        void chosen(int which);
    }

    private void show(String title, String[] items, Choice choice) {
        AlertDialog alert = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle(title)
                .setItems(items, (dialog, which) -> choice.chosen(which))
                .create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }
}
