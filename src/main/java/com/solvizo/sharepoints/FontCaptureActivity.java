/*
 * Gives the barcode scanner's CaptureActivity the same saved UiPreferences font factor,
 * multiplying the system scale rather than replacing it: 1.1 times 1.2 gives 1.32.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.content.res.Configuration;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class FontCaptureActivity extends CaptureActivity {
    @Override
    protected void attachBaseContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale *= UiPreferences.load(base).fontScale;
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }
}
