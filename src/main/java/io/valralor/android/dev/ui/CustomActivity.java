/*
 * Wraps each subclass activity's base context with Calligraphy when App.hasCustomFont is set, so
 * inflated views get the custom font.
 */
package io.valralor.android.dev.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import io.valralor.android.dev.App;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity: applies the custom font (App.initCustomFont) to everything it inflates.
 */
public class CustomActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The flag is read when the context is attached, so it must already be set before the
        // activity is created.
        if (App.hasCustomFont) {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }
}
