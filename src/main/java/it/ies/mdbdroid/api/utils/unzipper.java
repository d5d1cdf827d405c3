package it.ies.mdbdroid.api.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * Extracts a zip downloaded into a folder (DB.zip, DBPatch.zip) into the same folder.
 */
public class unzipper {

    /**
     * @param path    folder holding the zip, where the files are extracted
     * @param zipName zip file name with a leading "/", e.g. "/DB.zip"
     * @return the extracted file paths, database files (".db") first; empty on error
     */
    public static List<String> unpackZip(String path, String zipName) {
        List<String> dbFiles = new ArrayList<>();
        List<String> others = new ArrayList<>();
        try (InputStream is = new FileInputStream(path + zipName);
             ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                // Directory entries are skipped; the files inside them still come through under
                // their own name.
                if (entry.isDirectory()) continue;
                // only the entry's own name is kept, so every file lands in the given folder
                File out = new File(path, new File(entry.getName()).getName());
                // FileOutputStream truncates, so two entries with the same file name leave the
                // later one on disk and its path listed twice.
                try (OutputStream os = new FileOutputStream(out)) {
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
                (out.getName().endsWith(".db") ? dbFiles : others).add(out.getAbsolutePath());
            }
        } catch (IOException e) {
            Timber.tag("UNZIPPER").e("UNZIP_FAILED %s", e.getMessage());
            // Files written before the failure stay on disk, even though an empty list is
            // returned.
            return new ArrayList<>();
        }
        dbFiles.addAll(others);
        return dbFiles;
    }
}
