package com.fennolor.central.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennolor.central.remote.mobile.RemoteActivity;

/**
 * The launcher. RemoteActivity restarts its flow through here; it hands over to RemoteActivity.
 */
public class StartupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, RemoteActivity.class));
        finish();
    }
}
