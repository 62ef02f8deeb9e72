/*
 * Plain activity that only shows the test layout; it has no view model and none of the SDK
 * theming.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class  __ui_activities_DSSTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsssdk_activity_test);
    }
}
