package ui.files;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.strategeens.geens.R;

import app.Session;
import authentication.AccountStore;
import crypto.CryptoUtils;
import ui.prefs.EmailPreference;
import ui.prefs.EmailPreferenceDialog;
import ui.prefs.NicknamePreference;
import ui.prefs.NicknamePreferenceDialog;
import ui.prefs.PasswordPreference;
import ui.prefs.PasswordPreferenceDialog;

/**
 * Account screen: nickname, email and password (each changed in its own preference dialog) and the
 * PIN that the login screen's PIN pane unlocks with.
 */
public class AccountFragment extends PreferenceFragmentCompat {

    private static final String DIALOG_FRAGMENT_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";
    // the login screen's PIN pane takes this many digits
    private static final int PIN_LENGTH = 4;

    private SwitchPreferenceCompat pinPreference;

    public AccountFragment() {}

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // enable the options menu here
        setHasOptionsMenu(true);

        setPreferencesFromResource(R.xml.account_preferences, rootKey);

        // The switch is not persisted: its state is the session's "pin_enabled".
        pinPreference = (SwitchPreferenceCompat) findPreference("pref_pin");
        pinPreference.setChecked(Session.getInstance().getPreferences().getBoolean("pin_enabled", false));
        pinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning it on asks for the PIN first; the switch goes on once the PIN is saved.
                if ((Boolean) newValue) {
                    showPinDialog();
                    return false;
                }
                Session.getInstance().getPreferences().put("pin_enabled", false);
                return true;
            }
        });
    }

    /**
     * The account preferences open their own dialogs, which find their preference again through
     * this fragment as target.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialog;
        if (preference instanceof NicknamePreference) {
            dialog = NicknamePreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof EmailPreference) {
            dialog = EmailPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof PasswordPreference) {
            dialog = PasswordPreferenceDialog.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
            return;
        }

        // one dialog at a time
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    private void showPinDialog() {
        final EditText pinInput = new EditText(getContext());
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.pref_pin_title);
        builder.setMessage(getString(R.string.pin_enter_digits, PIN_LENGTH));
        builder.setView(pinInput);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pin = pinInput.getText().toString();
                if (pin.length() != PIN_LENGTH) {
                    Toast.makeText(getContext(), R.string.invalid_pin, Toast.LENGTH_SHORT).show();
                } else {
                    savePin(pin);
                    pinPreference.setChecked(true);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Writes what LoginFragment's PIN pane reads: the PIN hash and salt in the account (the hash
     * derived as the pane derives it), the session password and the email encrypted by the secure
     * store, the PIN length, and pin_enabled.
     */
    private void savePin(String pin) {
        Session session = Session.getInstance();
        AccountStore account = session.getAccount();

        byte[] salt = CryptoUtils.randomBytes(32);
        account.setPinSalt(CryptoUtils.toBase64String(salt));
        account.setPinHash(CryptoUtils.toBase64String(
                CryptoUtils.deriveKey(pin.toCharArray(), salt, 2000, 32)
        ));

        session.getPreferences().put("ks_enc_pasw", session.getSecureStore().encrypt(account.getPassword()));
        session.getPreferences().put("pin_email", session.getSecureStore().encrypt(account.getUsername()));
        session.getPreferences().put("pin_length", pin.length());
        session.getPreferences().put("pin_enabled", true);
    }
}
