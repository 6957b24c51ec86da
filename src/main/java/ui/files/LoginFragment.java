/*
 * Runs the sign-in screen, which shows one of two panes in a ViewFlipper: child 0 is the email and
 * password form and child 1 is a PIN pad. A login button press goes to login() when the account
 * store already knows the email, otherwise to signUp(). The PIN pad runs a PinUnlockTask that
 * checks the PIN off the main thread, decrypts the saved password into the password field and then
 * reuses login(). Every successful path ends in initFcmThenStart, then openMainActivity, which the
 * mainStarted flag lets run only once.
 */
package ui.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.strategeens.geens.R;

import org.json.JSONObject;

import api.AccountApi;
import app.Session;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import authentication.AccountStore;
import authentication.LoginFlow;
import crypto.CryptoUtils;
import fcm.PushRegistrar;
import ui.activities.LoginActivity;
import ui.activities.MainActivity;
import ui.dialogs.LoadingDialogFragment;

public class LoginFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by the network callbacks for toasts and for starting and finishing
     * the host, so they do not depend on getActivity() at callback time.
     */
    public Activity activity;
    public ViewFlipper flipper;
    public Session session;
    public AccountStore user;
    private Button loginButton;
    private EditText emailInput;
    private EditText passwordInput;
    /**
     * Becomes true when MainActivity is launched. After that, openMainActivity does nothing and
     * PinUnlockTask returns no password, so late callbacks or PIN entries cannot start a second
     * launch.
     */
    private boolean mainStarted;
    private PinLockView pinLockView;
    private IndicatorDots indicatorDots;
    private TextView profileName;
    /**
     * Both callbacks start a PIN check. onPinChange fires as soon as the typed length reaches the
     * stored "pin_length", so a PIN shorter than the pad's full length unlocks without waiting for
     * onComplete.
     */
    private PinLockListener pinListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            new PinUnlockTask(true).execute(new String[]{pin});
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            // The cast unboxes the stored preference value, so it must be held as an Integer.
            if (pinLength==(int)Session.getInstance().getPreferences().get("pin_length"))
                new PinUnlockTask().execute(new String[]{intermediatePin});
        }
    };

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.f_login, container, false);
        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        session = Session.getInstance();
        user = session.getAccount();
        loginButton = (Button) rootView.findViewById(R.id.bLogin);
        loginButton.setOnClickListener(this);
        emailInput = (EditText) rootView.findViewById(R.id.etLoginEmail);

        passwordInput = (EditText) rootView.findViewById(R.id.etLoginPassword);
        pinLockView = (PinLockView) rootView.findViewById(R.id.pin_lock_view);
        indicatorDots = (IndicatorDots) rootView.findViewById(R.id.indicator_dots);
        profileName = (TextView) rootView.findViewById(R.id.profile_name);
        // The dots must be attached before PIN entry so they follow the digits typed on the pad.
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinListener);
        pinLockView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.primary_text));
        indicatorDots.setIndicatorType(2);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If the host was started without extras, getExtras() returns null and the next line
            // throws a NullPointerException. The catch below logs it and leaves the email field
            // empty.
            Bundle extrasActivity = getActivity().getIntent().getExtras();
            emailInput.setText(extrasActivity.getString("authAccount"));
            // With the email already filled in from the launching intent, the user only needs to
            // type the password.
            if (!emailInput.getText().toString().equals("")) passwordInput.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        String email = user.getUsername();
        // This runs after onActivityCreated, so an email passed by the launching intent is kept
        // and the stored username only fills an empty field.
        if (email != null && emailInput.getText().toString().equals(""))
        {
            emailInput.setText(email);
            profileName.setText(email);
        }
        String pinEmail = Session.getInstance().getPreferences().getString("pin_email");
        String lastLogin = Session.getInstance().getSecureStore().decrypt(pinEmail);
        if (Session.getInstance().getPreferences().getBoolean("pin_enabled",false) && email!=null && lastLogin!=null && lastLogin.equals(email))
        {
            profileName.setText(lastLogin);
            flipper.setDisplayedChild(1);
        } else flipper.setDisplayedChild(0);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ((LoginActivity) getActivity()).hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bLogin:
                ((LoginActivity) getActivity()).hideKeyboard();
                user.setUsername(getEmail());
                // The local account store decides the path. Known emails use login(), which can
                // also work offline. Unknown emails go through LoginFlow in signUp().
                if (user.hasAccount(getEmail()))
                    login();
                else
                    signUp();
                break;
        }
    }

    private void login() {
        // The dialog is built on both paths but shown only on the online path. The offline path
        // passes it on unshown, for openMainActivity.
        LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(getResources().getString(R.string.logging_in));
        if (isNetworkAvailable()) {
            Log.d("PinLockView", "+" + getEmail());
            loadingDialog.show(getFragmentManager(), "LoadingDialog");
            // The online path chains three requests: credentials login, then fetching user data
            // with the returned access token, then settings. Each later step starts only inside
            // the previous step's success callback.
            AccountApi.login(getEmail(), getPassword(), new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (response.hasError()) {
                        if (response.matchesError("invalid_username_or_password"))
                            Toast.makeText(activity, R.string.invalid_password, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(activity, R.string.error_server, Toast.LENGTH_SHORT).show();
                        // On either error the screen stays open and the dialog's loading state is
                        // switched off, so the user can try again.
                        loadingDialog.setLoading(false);
                    } else {
                        final String accessToken = response.getString("access_token");
                        AccountApi.fetchUserCredentials(accessToken, new ResponseCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                if (response.hasError()) {
                                    Toast.makeText(activity, R.string.error_server, Toast.LENGTH_SHORT).show();
                                    loadingDialog.setLoading(false);
                                } else {
                                    // A fresh 128-byte salt is made at each online login. The
                                    // password is stretched with it (2000 iterations, 32-byte
                                    // output) and the Base64 hash is stored. The salt itself is
                                    // stored by setPasswordSalt further down.
                                    byte[] salt = CryptoUtils.randomBytes(128);
                                    user.setAccessToken(accessToken);
                                    user.setPassword(getPassword());
                                    user.setStoredPassword(CryptoUtils.toBase64String(
                                            CryptoUtils.deriveKey(getPassword().toCharArray(), salt, 2000, 32)
                                    ));
                                    user.setUsername(getEmail());
                                    // If any field read here throws, the setters after it in this
                                    // block are skipped, including setPasswordSalt. The ones
                                    // before it keep their values.
                                    try {
                                        user.setNumericId(response.getJson().getInt("id"));
                                        user.setNickname(response.getString("nickname"));
                                        user.setRsaPrivate(response.getString("rsa_private"));
                                        user.setRsaPublic(response.getString("rsa_public"));
                                        user.setGeensUid(response.getString("uid"));
                                        user.setEncPassword(response.getString("enc_password"));
                                        user.setPasswordSalt(CryptoUtils.toBase64String(salt));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Settings are fetched without waiting. initFcmThenStart is
                                    // called right after, so MainActivity may start before these
                                    // preferences are written.
                                    AccountApi.fetchSettings(new ResponseCallback() {
                                        @Override
                                        public void onResponse(ApiResponse response) {
                                            if (!response.hasError())
                                                try {
                                                    JSONObject settings = response.getJson();
                                                    // A missing key throws a JSONException, which skips
                                                    // the remaining puts. Keys already written stay in
                                                    // place.
                                                    session.getPreferences().put("email_notifications", settings.getBoolean("email_notifications"));
                                                    session.getPreferences().put("file_order", settings.getInt("file_order"));
                                                    session.getPreferences().put("file_order_direction", settings.getBoolean("file_order_direction"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                        }
                                    });

                                    //Provide FCM Push Notifications
                                    initFcmThenStart(loadingDialog);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Without a network, the entered password is checked against the locally stored
            // account data, and the server is not contacted.
            if (user.checkPassword(getPassword())) {
                user.setPassword(getPassword());
                //Provide FCM Push Notification
                initFcmThenStart(loadingDialog);
            } else {
                Toast.makeText(getActivity(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles an email with no local account. LoginFlow authenticates. On success, settings are
     * fetched without waiting, the default preference file is cleared, and the push registration
     * and main-screen start follow. Errors map to the same toasts as login().
     */
    private void signUp() {
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(getResources().getString(R.string.logging_in));
        // Captured before the async call, because getActivity() can return null once the fragment
        // is detached while the request is pending.
        final Activity hostActivity = getActivity();
        loadingDialog.show(getFragmentManager(), getResources().getString(R.string.logging_in));

        LoginFlow loginFlow = new LoginFlow();
        loginFlow.login(getEmail(), getPassword(), new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.hasError()) {
                    if (response.matchesError("invalid_username_or_password")) {
                        Toast.makeText(
                                hostActivity,
                                R.string.invalid_password,
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        Toast.makeText(
                                hostActivity,
                                R.string.error_server,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    loadingDialog.setLoading(false);
                } else {
                    AccountApi.fetchSettings(new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (!response.hasError())
                                try {
                                    JSONObject settings = response.getJson();
                                    session.getPreferences().put("email_notifications", settings.getBoolean("email_notifications"));
                                    session.getPreferences().put("file_order", settings.getInt("file_order"));
                                    session.getPreferences().put("file_order_direction", settings.getBoolean("file_order_direction"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                    });

                    // Clear the default shared preferences.
                    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                            .edit()
                            .clear()
                            .apply();

                    // Register FCM push notifications.
                    initFcmThenStart(loadingDialog);
                }
            }
        });
    }

    private void initFcmThenStart(final LoadingDialogFragment loadingDialog) {
        PushRegistrar fcmRegistrar = new PushRegistrar();
        // The response is ignored, so MainActivity opens whether or not push registration
        // succeeded.
        fcmRegistrar.register(new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                openMainActivity(loadingDialog);
            }
        });
    }

    private void openMainActivity(LoadingDialogFragment loadingDialog) {
        if (!mainStarted) {
            try {
                user.setUsername(getEmail());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("Starting MainActivity", "True");
            mainStarted = true;
            Intent intent = new Intent(activity, MainActivity.class);
            // Tells MainActivity which activity launched it.
            intent.putExtra("callerClass", activity.getLocalClassName());
            startActivity(intent);
            // Finishing the login activity keeps the back button from returning to this screen
            // after sign-in.
            activity.finish();
        }
    }

    public String getEmail() {
        return emailInput.getText().toString().trim();
    }

    public String getPassword() {
        // Both getters trim, so leading or trailing spaces are dropped. The same trimmed value is
        // used for the server login, the key derivation and the offline check.
        return passwordInput.getText().toString().trim();
    }

    // Check Internet Connectivity
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The salted PIN hashing (2000 iterations) runs in doInBackground, off the UI thread.
     * onPostExecute then applies the result on the UI thread, where touching views is allowed.
     */
    public class PinUnlockTask extends AsyncTask {
        private boolean fromPinComplete;

        PinUnlockTask() {
            this(false);
        }

        PinUnlockTask(boolean fromPinComplete) {
            this.fromPinComplete = fromPinComplete;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return checkPinAndLoadPassword((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyPinResult((String) result);
        }

        protected String checkPinAndLoadPassword(String... params) {
            String password = null;
            if (!mainStarted) {
                // Hashes the entered PIN with the account's Base64-decoded PIN salt, using the
                // same 2000 iterations and 32-byte length as when it was stored, so equal PINs
                // give equal Base64 strings.
                String salt = Session.getInstance().getAccount().getPinSalt();
                String candidatePinHash = CryptoUtils.toBase64String(
                        CryptoUtils.deriveKey(params[0].toCharArray(), CryptoUtils.base64ToBytes(salt), 2000, 32)
                );

                if (candidatePinHash.equals(user.getPinHash())) {
                    // Only a matching hash unlocks the stored "ks_enc_pasw" value, decrypted
                    // through the session's secure store. A mismatch, or mainStarted already set,
                    // returns null.
                    String encryptedPassword = Session.getInstance().getPreferences().getString("ks_enc_pasw");
                    password = Session.getInstance().getSecureStore().decrypt(encryptedPassword);
                }
            }
            return password;
        }

        protected void applyPinResult(String password) {
            // On success, the password field is filled and login() is called, which takes the
            // online or offline path. On failure, the pad is cleared for another try.
            if (password != null) {
                passwordInput.setText(password);
                login();
            } else {
                Toast.makeText(activity, R.string.invalid_pin, Toast.LENGTH_SHORT).show();
                pinLockView.resetPinLockView();
            }
        }
    }
}
