/*
 * Gates entry to the app on runtime permissions. The OK button runs requestPermissions, which
 * lists what is still missing for the device's API level: phone state always, media and
 * notifications from API 33, external storage below that. It asks for them with request code 1.
 * When nothing is missing, or every requested permission comes back granted, App.appConfig's
 * update flag picks MainActivity or updateActivity and this screen finishes. Denials raise a popup
 * layer whose images open the app's settings or notification settings, and returningFromSettings
 * makes the next onResume run the check again. A quick-bar image toggles App.appMoabarSetFlag.
 */
package com.lorlarix.bmm823;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class permissionActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this instance in onCreate; it keeps the last created instance even after that
     * instance finishes.
     */
    public static Activity currentActivity;
    ImageView quickBar;
    ImageView okButton, notificationButton;
    FrameLayout popupLayout;
    ImageView popup0,popup1,popup2,popup3,popup4;
    /**
     * deniedPermissions is rebuilt on each grant result and missingPermissions on each
     * requestPermissions call.
     */
    private List<String> deniedPermissions, missingPermissions;
    /**
     * Set by a popup tap before settings open and cleared by onResume, so only a return from one
     * of those taps runs the check again.
     */
    private boolean returningFromSettings = false;
    /**
     * Shows the popup layer with all five images hidden, binds their tap handlers again, then
     * reveals the ones that match denied entries. From API 33, phone state shows popup3, audio
     * popup1, video or images popup2, and notifications popup4; below that, phone state shows
     * popup3 and either storage permission popup0. For example, denied phone state and images on
     * API 33 show popup3 and popup2. An empty list shows the layer with no images.
     */
    private void showDeniedPermissions(List<String> deniedPermissions) {
        popupLayout.setVisibility(View.VISIBLE);
        popup0.setVisibility(View.GONE);
        popup1.setVisibility(View.GONE);
        popup2.setVisibility(View.GONE);
        popup3.setVisibility(View.GONE);
        popup4.setVisibility(View.GONE);

        // Each call replaces the previous listener. The flag is set before the try, so even if
        // startActivity throws it stays true and the next onResume checks again.
        popup0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returningFromSettings = true;
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The package: URI selects this app's details page; NEW_TASK starts it in its
                    // own task and overridePendingTransition(0, 0) drops the transition animation.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionActivity.this.startActivity(intent);
                    permissionActivity.this.overridePendingTransition(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // popup1, popup2 and popup3 open the same details page as popup0.
        popup1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returningFromSettings = true;
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionActivity.this.startActivity(intent);
                    permissionActivity.this.overridePendingTransition(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        popup2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returningFromSettings = true;
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionActivity.this.startActivity(intent);
                    permissionActivity.this.overridePendingTransition(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        popup3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returningFromSettings = true;
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionActivity.this.startActivity(intent);
                    permissionActivity.this.overridePendingTransition(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens this app's notification settings. From API 26 the package goes in
        // EXTRA_APP_PACKAGE, below that in the app_package and app_uid extras, and this intent
        // adds NO_ANIMATION instead of NEW_TASK.
        popup4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returningFromSettings = true;
                try {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    permissionActivity.this.startActivity(intent);
                    permissionActivity.this.overridePendingTransition(0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each denied entry is checked against every mapping, so several images can show at once,
        // and two entries that map to the same image show it once.
        for (int i = 0; i < deniedPermissions.size(); i++) {
            if(deniedPermissions.get(i).equals(Manifest.permission.READ_PHONE_STATE)) {
                Log.i("abc", "permissionRetry READ_PHONE_STATE");
                popup3.setVisibility(View.VISIBLE);
            }
            // TIRAMISU is API 33, where the media and notification permissions apply; older levels
            // use the storage ones.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (deniedPermissions.get(i).equals(Manifest.permission.READ_MEDIA_AUDIO)) {
                    Log.i("abc", "permissionRetry notifications");
                    popup1.setVisibility(View.VISIBLE);
                }
                if (deniedPermissions.get(i).equals(Manifest.permission.READ_MEDIA_VIDEO)) {
                    Log.i("abc", "permissionRetry notifications");
                    popup2.setVisibility(View.VISIBLE);
                }
                if (deniedPermissions.get(i).equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                    Log.i("abc", "permissionRetry notifications");
                    popup2.setVisibility(View.VISIBLE);
                }
                if(deniedPermissions.get(i).equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.i("abc", "permissionRetry notifications");
                    popup4.setVisibility(View.VISIBLE);
                }
            } else {
                if(deniedPermissions.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.i("abc", "permissionRetry WRITE_EXTERNAL_STORAGE");
                    popup0.setVisibility(View.VISIBLE);
                    popup1.setVisibility(View.GONE);
                    popup2.setVisibility(View.GONE);
                }
                if(deniedPermissions.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.i("abc", "permissionRetry READ_EXTERNAL_STORAGE");
                    popup0.setVisibility(View.VISIBLE);
                    popup1.setVisibility(View.GONE);
                    popup2.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * An empty result array, as when the request is interrupted, is only passed to super and
     * nothing changes on screen. Otherwise grantResults and permissions are read by the same
     * index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length < 1) {
            Log.i("abc", "permission failed");
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        deniedPermissions = new ArrayList<>();
        // For example, permissions [A, B] with results [GRANTED, DENIED] give deniedPermissions
        // [B] and open the popup.
        for (int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
                Log.i("abc", "permission => " + permissions[i]);
            }
        }
        if(deniedPermissions.isEmpty()) {// 모든 퍼미션 허용한 경우
            Log.i("Abc", "permission ok");
            String update = null;
            try {
                // getString throws JSONException when the update key is absent, and the catch then
                // leaves this screen open without navigating. N opens MainActivity, any other
                // value updateActivity.
                update = App.appConfig.getString("update");
                startActivity(update.equals("N") ? new Intent(this, MainActivity.class) : new Intent(this, updateActivity.class));
                // Finishing after the start keeps back from returning to this gate.
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {// 퍼미션 거부된 경우
            Log.i("Abc", "permission retry");
            showDeniedPermissions(deniedPermissions);
        }
    }
    /**
     * Builds the list of permissions still missing for this API level. When nothing is missing, it
     * reads appConfig's update flag as the grant callback does: "N" (or no flag) opens
     * MainActivity, any other value updateActivity.
     */
    private void requestPermissions() {
        missingPermissions = new ArrayList<>();
        // Phone state is checked on every API level.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);// 전화 상태 및 ID
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);// 미디어 및 파일 관리
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!missingPermissions.isEmpty()) {
            // For example, on API 33 with only phone state granted, four permissions go into one
            // request, and the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);

        }else{
            // optString falls back to N here, where the grant callback's getString would throw.
            startActivity(App.appConfig.optString("update", "N").equals("N") ? new Intent(this, MainActivity.class) : new Intent(this, updateActivity.class));
            finish();// 다음 화면을 시작하고 자신은 종료
        }
    }
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.permission_ok:
                requestPermissions();
                break;
            case R.id.quickbar:
                // Flips the stored flag through App.setAppMoabarSet and swaps the image with Glide
                // so it shows the new state, on becoming off and off becoming on.
                if(App.appMoabarSetFlag){
                    App.setAppMoabarSet(false);
                    Glide.with(this)
                            .load(R.drawable.permission_4_off)
                            .into(quickBar);
                }else{
                    App.setAppMoabarSet(true);
                    Glide.with(this)
                            .load(R.drawable.permission_4_on)
                            .into(quickBar);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// SCREEN_ORIENTATION_PORTRAIT
        }catch (IllegalStateException i){
        }
        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_permission);

        quickBar = findViewById(R.id.quickbar);

        permissionActivity.currentActivity = this;

        // The first quick-bar image reflects the stored flag, and onClick keeps it in step from
        // then on.
        if(App.appMoabarSetFlag){
            Glide.with(this)
                    .load(R.drawable.permission_4_on)
                    .into(quickBar);
        }else{
            Glide.with(this)
                    .load(R.drawable.permission_4_off)
                    .into(quickBar);
        }
        quickBar.setOnClickListener(this);

        okButton = findViewById(R.id.permission_ok);
        okButton.setOnClickListener(this);

        notificationButton = findViewById(R.id.permission_notification);
        // The notification button shows only from API 33, the levels where requestPermissions asks
        // for POST_NOTIFICATIONS.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationButton.setVisibility(View.VISIBLE);
        }else{
            notificationButton.setVisibility(View.GONE);
        }
        // popup
        popupLayout = findViewById(R.id.permission_pop);
        // These are looked up here but shown only by showDeniedPermissions.
        popup0 = findViewById(R.id.permission_pop_0);
        popup1 = findViewById(R.id.permission_pop_1);
        popup2 = findViewById(R.id.permission_pop_2);
        popup3 = findViewById(R.id.permission_pop_3);
        popup4 = findViewById(R.id.permission_pop_4);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the call, so a later resume without a settings tap does not ask again;
        // requestPermissions then requests whatever is still missing or moves on.
        if (returningFromSettings) {
            returningFromSettings = false;
            requestPermissions();  // Retry permissions after returning from settings
        }
    }
    @Override
    public void onBackPressed(){
        // Back first closes an open popup layer and finishes only on the next press.
        if(popupLayout.getVisibility() == View.VISIBLE){
            popupLayout.setVisibility(View.GONE);
        }else{
            finish();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
