/*
 * Checks whether the app is exempt from battery optimization. Its themed dialogs, on confirmation,
 * open the system screen where the user can allow background running: either the standard
 * exemption request or a MIUI permission editor. Each dialog is shown at once and then gets its
 * divider styled by the theme helper, which needs the dialog already shown.
 */
package it.ies.support.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;

public class BatteryOptCheck {

    private static final int IGNORE_BATTERY_OPTIMIZATION_REQUEST = 1002;

    /**
     * Returns true when the system already ignores optimizations for this package, meaning the app
     * is exempt. It also returns true when no PowerManager is available, so callers treat a
     * missing service as nothing to ask for.
     */
    public static boolean checkIfOptimizationIsOn(Activity ctx){

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        if (pm != null) {

            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());

        }else {

            return true;
        }
        
    }

    public static void askAutorizzazioneXiaomi(Activity ctx, IesThemeInfo themeInfo){

        String dialogText =
                "Per un corretto funzionamento di tutte le periferiche " +
                        "l'applicativo ha bisogno di poter lavorare anche in background.\n\n" +
                        "Nella schermata successiva ti chiediamo di confermare le autorizzazione necessarie.";

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,themeInfo.getDialogTheme())
                .setTitle("Lettori e periferiche")
                .setMessage(dialogText)
                .setPositiveButton(ctx.getString(R.string.Procedi),
                        (dialog, id) -> {

                            // Opens the MIUI permission editor by explicit component for this
                            // package; on a device without that component, startActivity throws
                            // ActivityNotFoundException, which is not caught here.
                            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");

                            intent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.PermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", ctx.getPackageName());
                            ctx.startActivity(intent);
                        });

        AlertDialog bd = builder.show();

        themeInfo.getDialogDivider(bd,ctx);
    }


    public static void askIgnoreOptimization(Activity ctx,IesThemeInfo themeInfo) {

        String dialogTitle = "Esecuzione in background";

        String dialogText =
                "Per un corretto funzionamento di tutte le procedure " +
                        "l'applicativo ha bisogno di poter rimanere attivo " +
                        "anche in background.\n\n" +
                        "Nella schermata successiva ti chiediamo di confermare le autorizzazione necessarie.";

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,themeInfo.getDialogTheme())
                .setTitle(dialogTitle)
                .setMessage(dialogText)
                .setPositiveButton(ctx.getString(R.string.Procedi),
                        (dialog, id) -> {

                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + ctx.getPackageName()));

                            // The outcome reaches the activity's onActivityResult under request
                            // code 1002; the dialog has no negative button, so dismissing it just
                            // closes it.
                            ctx.startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION_REQUEST);
                        });

        AlertDialog bd = builder.show();

        themeInfo.getDialogDivider(bd,ctx);
    }
}
