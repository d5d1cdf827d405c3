/*
 * Holds one row of the app lists: either an installed app, built from an ApplicationInfo, or a
 * store product that is not installed, built from a Product. Only the Product constructor sets
 * isNotInstalled, and in that case applicationInfo stays null. The adapters read the checked,
 * in-progress and done flags when they draw a row. The adapters also call getNewVersion to decide
 * whether to show an update.
 */
package it.ies.droid.adapters;

import android.content.pm.ApplicationInfo;

import it.ies.droid.api.Product;
import it.ies.droid.api.Release;

public class ApplicationInfoRestore {

    public ApplicationInfo applicationInfo;
    public Product productInfo;
    private boolean checked;
    private boolean isNotInstalled = false;
    /**
     * ListAppAdapter tests these boxed flags directly as if conditions, so they must stay
     * non-null.
     */
    private Boolean isInProgress = false;
    private Boolean isDone = false;
    private Release latestRelease;

    public ApplicationInfoRestore(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public ApplicationInfoRestore(Product productInfo) {
        this.isNotInstalled = true;
        this.productInfo = productInfo;
    }

    public Boolean getInProgress() {
        return isInProgress;
    }

    public void setInProgress(Boolean isInProgress) {
        this.isInProgress = isInProgress;
    }

    public Boolean getDone() {
        return isDone;
    }

    public void setDone(Boolean done) {
        this.isDone = done;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getChecked() {
        return this.checked;
    }

    public boolean isNotInstalled() {
        return isNotInstalled;
    }

    public void setLatestRelease(Release latestRelease) {
        this.latestRelease = latestRelease;
    }

    public Release getLatestRelease() {
        return latestRelease;
    }

    /**
     * Returns latestRelease only when one has been set and its isNewVersion accepts
     * currentVersion; every other case gives null, which callers read as no update.
     */
    public Release getNewVersion(String currentVersion) {
        if (latestRelease == null)
            return null;
        else {
            if (latestRelease.isNewVersion(currentVersion))
                return this.latestRelease;
            else
                return null;
        }
    }

}
