/*
 * Asks at runtime for storage, phone-state and coarse-location permissions that are not yet
 * granted, all under one request code, and handles the answer. Any denial shows a non-cancelable
 * dialog: its OK asks again through checkPermissions and its cancel closes the screen. When every
 * answer is a grant, the subclass hook onPermissionsGranted runs. If nothing is missing, no
 * request is made, so the hook is not reached from checkPermissions.
 */
package com.galbedex.devicehelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAppActivity extends AppCompatActivity {
    private final static int PERMISSIONS_REQUEST = 200;

    public void checkPermissions() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Only permissions not yet granted are collected; an empty list skips the request
        // entirely.
        List<String> requests = new ArrayList<>();
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requests.add(permission);
            }
        }
        if (requests.size() > 0) {
            String[] strings = new String[requests.size()];
            requests.toArray(strings);
            androidx.core.app.ActivityCompat.requestPermissions(this, strings, PERMISSIONS_REQUEST);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Subclass hook, empty by default; it runs only after a request whose results are all grants.
     */
    protected void onPermissionsGranted() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            // Empty result arrays mean the request was interrupted, which counts as a cancellation.
            if (grantResults.length == 0) {
                return;
            }
            // Results are paired with names only over the shorter array, and the first denial ends
            // the loop by showing the dialog.
            int count = Math.min(permissions.length, grantResults.length);
            for (int i = 0; i < count; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false).setMessage(R.string.permission_denied
                    ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissions();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
                    return;
                }
            }
            onPermissionsGranted();
        }
    }
}
