/*
 * Immutable, serializable holder of an app's theme resource ids (dialog theme, main color,
 * secondary color, logo) and its name. Its one behavior tints the platform dialog's title divider
 * with the secondary color.
 */
package it.ies.support.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.io.Serializable;

import it.ies.support.R;

public class IesThemeInfo implements Serializable {

	private final int mainColor;
	private final int getSecondaryColor;
    private final int dialogTheme;
	private final int logo;
	private final String appName;


	public IesThemeInfo(int dialogTheme, int mainColor, int getSecondaryColor, int logo, String appName) {
		this.mainColor = mainColor;
		this.getSecondaryColor = getSecondaryColor;
		this.dialogTheme = dialogTheme;
		this.logo = logo;
		this.appName = appName;
	}

	public int getAppLogo() {
		return logo;
	}

	public String getAppName() {
		return appName;
	}

	public int getDialogTheme() {
		return dialogTheme;
	}

	public int getMainColor() {
		return mainColor;
	}

	public int getSecondaryColor(){
		// A secondary color of zero or below falls back to R.color.IesRed, so a caller that passes
		// 0 still gets a usable color resource.
		return getSecondaryColor <=0 ? R.color.IesRed : getSecondaryColor;
	}

	public void getDialogDivider(AlertDialog dialog, Context ctx){
		// Get title divider
		View titleDivider = dialog.findViewById(ctx.getResources().getIdentifier("titleDivider", "id", "android"));
		// The divider is found by the platform id "titleDivider". When the dialog's layout has no
		// such view, nothing is tinted.
		if (titleDivider != null) {
			titleDivider.setBackgroundColor(ContextCompat.getColor(ctx, this.getSecondaryColor()));
		}
	}
}
