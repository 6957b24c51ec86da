package ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.Session;

/**
 * Launcher. Log-out and the login timeout come back here as well. It sets up the session and hands
 * on to the login screen.
 */
public class AppBootstrapActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Session.init must run before getInstance, which the login screen calls.
        Session.init(this);

        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        this.finish();
    }
}
