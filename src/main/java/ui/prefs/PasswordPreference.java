/*
 * Settings entry that supplies the password dialog layout and sends a password change to the
 * server. The request carries the old password, the new password and its confirmation, and the new
 * password encrypted with the session account's key bundle. After the server accepts, it updates
 * the account store's encrypted and plain passwords. If the PIN is enabled, it also updates the
 * PIN-protected copy. Last, it stores a freshly salted derived value. Any failure response shows a
 * generic server error toast.
 */
package ui.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.strategeens.geens.R;

import api.AccountApi;
import app.Session;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import authentication.AccountStore;
import crypto.CryptoUtils;
import crypto.KeyBundle;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class PasswordPreference extends DialogPreference {
    private int layoutResId = R.layout.pref_dialog_password;

    public PasswordPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PasswordPreference(Context context) {
        this(context, null);
    }

    public PasswordPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    /**
     * passwordConfirmation is only forwarded to the server; whether it matches is checked by the
     * dialog before OK is enabled.
     */
    public void updatePassword(final String oldPassword, final String password, String passwordConfirmation) {

        JSONObject data = new JSONObject();
        // Captured before the request so the callback encrypts with the same bundle. If any put or
        // encrypt throws, the trace is printed and the request is still sent with the fields added
        // so far.
        final KeyBundle keyBundle = Session.getInstance().getAccount().getKeyBundle();
        try {
            data.put("old_password", oldPassword);
            data.put("password", password);
            data.put("password_confirmation", passwordConfirmation);
            data.put("enc_password", keyBundle.encrypt(password));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountApi.updatePassword(data, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.hasError()) {
                    Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                } else {
                    // If any step in this block throws, the steps after it are skipped, but the
                    // success toast below is still shown.
                    try {
                        AccountStore store = Session.getInstance().getAccount();
                        store.setEncPassword(keyBundle.encrypt(password));
                        store.setPassword(password);
                        // the PIN unlocks the password kept here, as AccountFragment writes it
                        Session session = Session.getInstance();
                        if (session.getPreferences().getBoolean("pin_enabled", false)) {
                            session.getPreferences().put("ks_enc_pasw", session.getSecureStore().encrypt(password));
                        }

                        // Each change gets a new random salt, and the derived value and salt are
                        // stored together so both match the new password.
                        byte[] passwordSalt = CryptoUtils.randomBytes(32);
                        byte[] storedPassword = CryptoUtils.deriveKey(
                                password.toCharArray(), passwordSalt, 2000, 32
                        );

                        store.setStoredPassword(CryptoUtils.toBase64String(storedPassword));
                        store.setPasswordSalt(CryptoUtils.toBase64String(passwordSalt));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(getContext(), R.string.user_password_update_success, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Any default declared for this preference is read as an integer, 0 if absent.
        return a.getInt(index, 0);
    }

    @Override
    public int getDialogLayoutResource() {
        return layoutResId;
    }
}
