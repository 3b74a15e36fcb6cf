// The logged-out welcome screen and the SOAP service settings.
package com.solvovel.ladycarepartner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Welcome screen for a logged-out user, with a log-in and a sign-up button. It also holds the SOAP
 * namespace and the service address that every screen uses.
 */
public class main extends AppCompatActivity {

    public static String NAMESPACE = "urn:LadyCare_Class_wsdl";
    /**
     * The service address is a setting (system property "ladycare.url"); by default it points at
     * the service stand-in on this machine.
     */
    public static String URL = System.getProperty("ladycare.url", "http://127.0.0.1:8085/");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * login and SignUp start main again on Back, so this screen finishes instead of staying below
     * them.
     */
    public void openLogin(View view) {
        startActivity(new Intent(this, login.class));
        finish();
    }

    public void openSignUp(View view) {
        startActivity(new Intent(this, SignUp.class));
        finish();
    }
}
