/*
 * Dialog fragment for changing the account email. It binds the password and email fields, prefills
 * the current address, and keeps OK enabled only while validateInput accepts the input.
 * validateInput runs after every text change in either field and whenever the email field gains or
 * loses focus. On a positive close it passes the typed password and email to the owning
 * EmailPreference.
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
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.strategeens.geens.R;

import app.Session;

public class EmailPreferenceDialog extends PreferenceDialogFragmentCompat {
    private EditText currentPasswordField;
    private EditText emailField;
    ValidationWatcher textWatcher = new ValidationWatcher();

    /**
     * The "key" argument lets PreferenceDialogFragmentCompat find its preference, so getPreference
     * works only for instances made here.
     */
    public static EmailPreferenceDialog newInstance(String key) {
        EmailPreferenceDialog dialog = new EmailPreferenceDialog();

        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        currentPasswordField = (EditText) view.findViewById(R.id.etCurrentPassword);
        emailField = (EditText) view.findViewById(R.id.etEmail);

        currentPasswordField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);

        // Rerunning validation on focus changes refreshes the button even when no text was typed.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput();
            }
        });


        DialogPreference preference = getPreference();
        if (preference instanceof EmailPreference) {
            EmailPreference emailPreference = (EmailPreference) preference;
            // The watchers are attached before this setText, so prefilling runs validateInput. If
            // getDialog() is not yet an AlertDialog, setPositiveEnabled leaves the button alone.
            emailField.setText(emailPreference.getEmail());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        // When the user selects "OK", persist the new value
        if (positiveResult) {

            DialogPreference preference = getPreference();
            if (preference instanceof EmailPreference) {
                ((EmailPreference) preference).updateEmail(getCurrentPassword(), getEmail());
            }
        }
    }

    /**
     * Checks run in order: the typed password must equal the session password, the email must
     * match the platform EMAIL_ADDRESS pattern, and it must differ from the current username. For
     * example, the correct password with the address unchanged still disables OK.
     */
    private void validateInput() {
        final Dialog dialog = getDialog();

        if (!getCurrentPassword().equals(Session.getInstance().getAccount().getPassword())) {
            setPositiveEnabled(false, dialog);
        } else if (!isValidEmail(getEmail())) {
            setPositiveEnabled(false, dialog);
        } else if (getEmail().equals(Session.getInstance().getAccount().getUsername())) {
            setPositiveEnabled(false, dialog);
        } else {
            setPositiveEnabled(true, dialog);
        }
    }

    private void setPositiveEnabled(boolean enabled, Dialog dialog) {
        // A null or non-AlertDialog dialog is ignored, so the button keeps its state.
        if (dialog instanceof AlertDialog) {
            Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setEnabled(enabled);
        }
    }

    boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Not trimmed, so a trailing space makes the password differ from the session copy.
     */
    private String getCurrentPassword() {
        return currentPasswordField.getText().toString();
    }

    private String getEmail() {
        return emailField.getText().toString();
    }

    private class ValidationWatcher implements TextWatcher {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            validateInput();
        }
    }
}
