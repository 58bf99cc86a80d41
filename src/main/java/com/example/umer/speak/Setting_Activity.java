package com.example.umer.speak;

import android.app.Activity;
import android.os.Bundle;

import com.synapse.megafone.R;

/**
 * The screen that the mixer's settings button opens. It shows its title and nothing more.
 */
public class Setting_Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
    }
}
