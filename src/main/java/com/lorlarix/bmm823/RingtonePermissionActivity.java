/*
 * Asks the user for the modify-system-settings permission before opening editRingtoneActivity on a
 * file in the public Downloads directory. onCreate reads the filename extra and closes with a
 * toast if the file is missing. The confirm button opens the system settings page for this
 * package's write-settings permission. Each onResume calls launchEditor, so coming back from that
 * page with the permission granted opens the editor and finishes this screen.
 */
package com.lorlarix.bmm823;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class RingtonePermissionActivity extends Activity implements View.OnClickListener {
    public Context context;
    private String fileName;
    /**
     * Resolved when the instance is built. The file is looked up as this path, a slash, and the
     * filename extra.
     */
    private String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    private File file = null;
    @SuppressLint("StaticFieldLeak")
    private LinearLayout closeButton, confirmButton;

    public void launchEditor() {

        // Settings.System.canWrite exists from API 23. Without the grant nothing happens and this
        // screen stays open.
        if (Settings.System.canWrite(App.appContext)) {
            Intent intent = new Intent(context, editRingtoneActivity.class);
            intent.putExtra("filename", fileName);
            context.startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;

            case R.id.confirm:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + App.appContext.getPackageName()));
                // NEW_TASK is required because the intent is started from the application context,
                // not from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.appContext.startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ignored) {
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ringtone_permission);
        context = this;

        // getExtras() is null when the intent carries no extras, so callers must supply
        // "filename".
        fileName = getIntent().getExtras().getString("filename");
        FilenameUtils.getExtension(fileName);
        file = new File(downloadPath + "/" + fileName);
        if (!file.exists()) {
            Toast.makeText(this, "파일이 없습니다.", Toast.LENGTH_SHORT).show();
            finish();
            // Skips wiring the buttons on a screen that is already finishing.
            return;
        }

        closeButton = findViewById(R.id.close);
        confirmButton = findViewById(R.id.confirm);

        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first display, so with the permission already granted the editor opens
        // at once.
        launchEditor();
    }
}
