package com.bralatia.traitementdimagesscsd;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A screen telling how to use the application.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
