/*
 * Runs when the upgrade dialog's confirm button is pressed and treats urlBuildid as either a web
 * address or a package name. A web address is opened with ACTION_VIEW. Otherwise it targets the
 * Play Store app with a market URI, and if starting that throws, it opens the Play Store web page
 * for the same package.
 */
package com.zalbezo.gp.config;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.L;

class UpgradeDialogClickListener implements DialogInterface.OnClickListener {

    final UpgradeCheckCallback upgradeCheck;

    final String urlBuildid;

    UpgradeDialogClickListener(UpgradeCheckCallback upgradeCheck, String urlBuildid) {
        this.upgradeCheck = upgradeCheck;
        this.urlBuildid = urlBuildid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (urlBuildid.startsWith("http://") || urlBuildid.startsWith("https://")) {
            Uri uri = Uri.parse(urlBuildid);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            upgradeCheck.context.startActivity(intent);
        } else {
            final Uri uri = Uri.parse("market://details?id=" + urlBuildid);
            final Intent googlePlay = new Intent(Intent.ACTION_VIEW, uri);
            // setPackage limits the intent to the Play Store app. If that app is not present,
            // startActivity throws, and the web fallback below handles it.
            googlePlay.setPackage("com.android.vending");
            try {
                upgradeCheck.context.startActivity(googlePlay);
            } catch (Exception e) {
                L.w(e.getMessage(), e);
                upgradeCheck.context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + urlBuildid)));
            }
        }
    }
}
