package com.fensafen.apk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the map with the grid's cell count, which MapActivity reads under the
 * literal name "KEY_MAIN".
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mapIntent = new Intent(this, MapActivity.class);
        mapIntent.putExtra("KEY_MAIN", 121);
        startActivity(mapIntent);
        // Finishing the launcher takes it off the back stack, so Back from the map leaves the app.
        finish();
    }
}
