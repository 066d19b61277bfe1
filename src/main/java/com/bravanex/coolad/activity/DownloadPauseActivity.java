/*
 * Dialog-only Activity that confirms a download command. The negative button, labelled with the
 * intent's "order" extra, sends the intent's "action" back to DownloadService with pause set. The
 * positive button just closes.
 */
package com.bravanex.coolad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bravanex.coolad.service.DownloadService;

public class DownloadPauseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String order = getIntent().getStringExtra("order");
        // action is final so the click handler can forward it to the service.
        final String action = getIntent().getStringExtra("action");
        new AlertDialog.Builder(this).setTitle("").setPositiveButton("取  消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                DownloadPauseActivity.this.finish();
            }
        }).setNegativeButton(order, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DownloadPauseActivity.this, DownloadService.class);
                intent.setAction(action);
                // pause is passed as the String "true", not as a boolean extra, so it can be read
                // only as a String extra.
                intent.putExtra("pause", "true");
                startService(intent);
                // The Activity finishes after either button, so it lives only as long as the
                // dialog.
                DownloadPauseActivity.this.finish();

            }
        }).show();

    }
}
