/*
 * Multiplies the system font scale by the user's saved UiPreferences factor before attaching the
 * context, so subclasses lay out text at the combined scale.
 */
package com.solvizo.sharepoints;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public class FontActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale *= UiPreferences.load(base).fontScale;
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }
}
