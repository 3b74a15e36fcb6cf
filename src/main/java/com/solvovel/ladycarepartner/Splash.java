// The launcher that sets the UI language and routes the user.
package com.solvovel.ladycarepartner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

/**
 * Launcher. It picks English or Arabic texts from the device language, then opens the welcome
 * screen for a logged-out user, MainMenu for a partner or TherapistMenu for a therapist.
 */
public class Splash extends AppCompatActivity {

    /**
     * true selects the English texts, false the Arabic ones.
     */
    public static boolean isEnglish = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Other screens set the default locale to English, so the device configuration is checked
        // too when Splash is opened again later in the same process.
        String language = Locale.getDefault().getLanguage();
        String deviceLanguage = getResources().getConfiguration().locale.getLanguage();
        isEnglish = !language.equals("ar") && !deviceLanguage.equals("ar");

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        if (!pref.getBoolean("login", false)) {
            startActivity(new Intent(this, main.class));
        } else if (pref.getString("type", "").contains("artner")) {
            startActivity(new Intent(this, MainMenu.class));
        } else {
            startActivity(new Intent(this, TherapistMenu.class));
        }
        finish();
    }
}
