package ui.activities;

import app.Session;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class LoginTimeOutActivity extends IntentService
{
    public LoginTimeOutActivity()
    {
        super("loginTimeoutActivity");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d("LoginTimeOut", "Login time out started for: " + getTimeoutMillis());
        long startMillis = System.currentTimeMillis();
        long endMillis = startMillis + getTimeoutMillis();
        // sleep
        synchronized (this)
        {
            // wait() can return before the time is up, so the loop checks the clock again and each
            // pass waits only for the time still left, at least 1 ms: wait(0) would never return.
            while (System.currentTimeMillis() < endMillis)
            {
                try
                {
                    wait(Math.max(1, endMillis - System.currentTimeMillis()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // time out!
            MainActivity.loginTimedOut = true;
        }
        Log.d("LoginTimeOut", "Login time out exceeded");
        this.stopSelf();
    }

    private int getTimeoutMillis()
    {
        // The preference is in seconds: the default of 60 gives 60 * 1000 = 60000 ms.
        return Session.getInstance().getPreferences().get("forceLoginTimer", 60) * 1000;
    }
}
