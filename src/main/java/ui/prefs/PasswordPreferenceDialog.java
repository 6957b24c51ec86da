/*
 * Dialog fragment for changing the password. It binds the current, new and repeat fields and a
 * strength label. Every text change, and focus changes on the current-password field, run
 * validateInput. That method scores the new password with zxcvbn, shows a weak, medium or strong
 * label, and enables OK only when all rules pass. On a positive close the three trimmed values go
 * to PasswordPreference.updatePassword.
 */
package ui.prefs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.strategeens.geens.R;

import app.Session;

public class PasswordPreferenceDialog extends PreferenceDialogFragmentCompat {
    /**
     * One scorer instance is kept for the dialog's life and reused on every keystroke.
     */
    private Zxcvbn passwordChecker = new Zxcvbn();
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText repeatPasswordField;
    private TextView strengthView;
    PasswordWatcher textWatcher = new PasswordWatcher();

    public static PasswordPreferenceDialog newInstance(String key) {
        PasswordPreferenceDialog dialog = new PasswordPreferenceDialog();

        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        currentPasswordField = (EditText) view.findViewById(R.id.etCurrentPassword);
        newPasswordField = (EditText) view.findViewById(R.id.etNewPassword);
        repeatPasswordField = (EditText) view.findViewById(R.id.etRepeatNewPassword);
        strengthView = (TextView) view.findViewById(R.id.passwordStrength);

        currentPasswordField.addTextChangedListener(textWatcher);
        newPasswordField.addTextChangedListener(textWatcher);
        repeatPasswordField.addTextChangedListener(textWatcher);

        // Only the current-password field reruns validation on focus changes; the other two rely
        // on the text watcher.
        currentPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput();
            }
        });

        if (currentPasswordField == null || newPasswordField == null || repeatPasswordField == null) {
            throw new IllegalStateException("Dialog view must contain a editViews");
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the new value
        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof PasswordPreference) {
                ((PasswordPreference) preference).updatePassword(getCurrentPassword(), getNewPassword(), getRepeatPassword());
            }
        }
    }

    /**
     * Order matters. An empty new password disables OK and leaves the strength label as it was. A
     * score of 1 or less shows the weak label and disables OK. Otherwise the medium label (2–3) or
     * strong label (4) is shown first. After that, OK requires three things: the current password
     * equals the session password, the new password equals the repeat, and it differs from the
     * current one. For example, score 3 with all fields matching shows medium and enables OK, but
     * a differing repeat shows medium and disables it.
     */
    private void validateInput() {
        final Dialog dialog = getDialog();
        final String currentPassword = getCurrentPassword();
        final String newPassword = getNewPassword();
        final String repeatPassword = getRepeatPassword();

        // The label is not hidden here, so clearing the field leaves the last strength message
        // visible.
        if (newPassword.length() == 0) {
            setPositiveEnabled(false, dialog);
        } else {
            // Strength score from 0 (weakest) to 4 (strongest)
            final Strength strength = passwordChecker.measure(newPassword);
            if (strength.getScore() <= 1) {
                setPositiveEnabled(false, dialog);

                strengthView.setText(getResources().getString(R.string.password_message_weak));
                strengthView.setBackground(getResources().getDrawable(R.drawable.password_message_background_red));
                strengthView.setVisibility(View.VISIBLE);
            } else {
                if (strength.getScore() == 2 || strength.getScore() == 3) { // Medium
                    strengthView.setText(getResources().getString(R.string.password_message_medium));
                    strengthView.setBackground(getResources().getDrawable(R.drawable.password_message_background_orange));
                    strengthView.setVisibility(View.VISIBLE);
                }

                if (strength.getScore() == 4) {
                    strengthView.setText(getResources().getString(R.string.password_message_strong));
                    strengthView.setBackground(getResources().getDrawable(R.drawable.password_message_background_green));
                    strengthView.setVisibility(View.VISIBLE);
                }

                if (currentPassword.length() == 0 || newPassword.length() == 0 || repeatPassword.length() == 0) {
                    setPositiveEnabled(false, dialog);
                } else {
                    if (!currentPassword.equals(Session.getInstance().getAccount().getPassword())) {
                        setPositiveEnabled(false, dialog);
                    } else if (!newPassword.equals(repeatPassword)) {
                        setPositiveEnabled(false, dialog);
                    } else if (newPassword.equals(currentPassword)) {
                        setPositiveEnabled(false, dialog);
                    } else {
                        setPositiveEnabled(true, dialog);
                    }
                }
            }
        }
    }

    /**
     * A null or non-AlertDialog dialog is ignored.
     */
    private void setPositiveEnabled(boolean enabled, Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setEnabled(enabled);
        }
    }

    /**
     * All three values are trimmed, so " abc " is compared, scored and sent as "abc".
     */
    private String getCurrentPassword() {
        return currentPasswordField.getText().toString().trim();
    }

    private String getNewPassword() {
        return newPasswordField.getText().toString().trim();
    }

    private String getRepeatPassword() {
        return repeatPasswordField.getText().toString().trim();
    }

    /**
     * Only afterTextChanged does work; by then the field holds the full edited text.
     */
    private class PasswordWatcher implements TextWatcher {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            validateInput();
        }
    }
}
