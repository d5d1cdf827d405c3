package it.ies.support.license;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.widget.ScrollView;
import android.widget.TextView;

import it.ies.support.common.Common;

/**
 * Shows the technical sheet of the device; getInfo gives its processor and storage lines.
 */
public class Hardware extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        // The sheet text comes from Common.Get_Scheda_Tecnica. The ScrollView wrapper lets a sheet
        // longer than the screen scroll.
        text.setText(Common.Get_Scheda_Tecnica(this));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    /**
     * "Label: value" lines on the processor, memory and storage, one a line.
     */
    public static String getInfo() {
        String nl = System.getProperty("line.separator");
        StringBuilder info = new StringBuilder();
        info.append(String.format("CPU: %s core, %s%s", Runtime.getRuntime().availableProcessors(), String.join(" ", Build.SUPPORTED_ABIS), nl));
        // Integer division truncates to whole MB. For example, 268435456 bytes gives 256 MB and
        // 268435455 bytes gives 255.
        info.append(String.format("Memoria app: %s MB%s", Runtime.getRuntime().maxMemory() / (1024 * 1024), nl));
        // StatFs on the data directory measures the internal data partition, not external storage.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        info.append(String.format("Memoria interna: %s MB liberi di %s MB%s", stat.getAvailableBytes() / (1024 * 1024), stat.getTotalBytes() / (1024 * 1024), nl));
        return info.toString();
    }
}
