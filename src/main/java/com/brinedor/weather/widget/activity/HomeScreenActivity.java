/*
 * Opens the content picker for an image as soon as the activity is created. It copies the picked
 * image into the app's private files, stores that path in preferences and broadcasts a skin action
 * so the widget redraws. It finishes whether the pick succeeded, was cancelled or failed.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image as the widget's background.
 */
public class HomeScreenActivity extends Activity {
    private static final String TAG = "HomeScreenActivity";
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, so the picker is not launched a second time.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Every pick overwrites this same file.
            File background = new File(getFilesDir(), "widget_background");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(background)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end of the stream, and only the bytes actually read are
                // written.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Reached only after the whole copy succeeds. An IOException skips both the
                // preference and the broadcast.
                PrefsHelper.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background.getAbsolutePath());
                WidgetProvider.sendBroadcastAction(this, "com.weather.widget.weatherclockwidgetbook.CLICK_SKIN");
            } catch (IOException e) {
                Log.e(TAG, "onActivityResult: " + e.getMessage());
            }
        }
        finish();
    }
}
