/*
 * Dialog fragment for changing the nickname. It binds the password and nickname fields and
 * prefills the nickname from the preference. It runs validateInput after every text change and on
 * nickname focus changes, so OK is enabled only for a correct password and a changed nickname. On
 * a positive close it passes the password, the nickname and the host activity to
 * NicknamePreference.updateNickname.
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

import com.strategeens.geens.R;

import app.Session;

import ui.activities.MainActivity;

public class NicknamePreferenceDialog extends PreferenceDialogFragmentCompat {
    private EditText currentPasswordField;
    private EditText nicknameField;
    /**
     * One watcher instance is shared by both fields; any change to either triggers the same full
     * check.
     */
    NicknameWatcher textWatcher = new NicknameWatcher();

    public static NicknamePreferenceDialog newInstance(String key) {
        NicknamePreferenceDialog dialog = new NicknamePreferenceDialog();

        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        dialog.setArguments(bundle);

        // The "key" argument is how PreferenceDialogFragmentCompat resolves getPreference for this
        // fragment.
        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        currentPasswordField = (EditText) view.findViewById(R.id.etCurrentPassword);
        nicknameField = (EditText) view.findViewById(R.id.etNickname);

        currentPasswordField.addTextChangedListener(textWatcher);
        nicknameField.addTextChangedListener(textWatcher);

        nicknameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput();
            }
        });


        DialogPreference preference = getPreference();
        if (preference instanceof NicknamePreference) {
            NicknamePreference nicknamePreference = (NicknamePreference) preference;
            // The watchers are already attached, so this prefill runs validateInput; the button is
            // only touched if getDialog() is already an AlertDialog.
            nicknameField.setText(nicknamePreference.getNickname());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        // When the user selects "OK", persist the new value
        if (positiveResult) {
            DialogPreference preference = getPreference();
            if (preference instanceof NicknamePreference) {
                // The host is cast to MainActivity unchecked; any other host activity throws
                // ClassCastException here.
                MainActivity activity = (MainActivity) getActivity();
                ((NicknamePreference) preference).updateNickname(getCurrentPassword(), getNickname(), activity);
            }
        }
    }

    /**
     * Two checks decide OK: the typed password must equal the session password, and the nickname
     * must differ from the current one. There is no emptiness check, so an empty nickname with the
     * correct password enables OK.
     */
    private void validateInput() {
        final Dialog dialog = getDialog();

        if (!getCurrentPassword().equals(Session.getInstance().getAccount().getPassword())) {
            setPositiveEnabled(false, dialog);
        } else if (getNickname().equals(Session.getInstance().getAccount().getNickname())) {
            setPositiveEnabled(false, dialog);
        } else {
            setPositiveEnabled(true, dialog);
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

    private String getCurrentPassword() {
        return currentPasswordField.getText().toString();
    }

    /**
     * Not trimmed, so "bob " counts as different from "bob" and enables OK.
     */
    private String getNickname() {
        return nicknameField.getText().toString();
    }

    private class NicknameWatcher implements TextWatcher {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            validateInput();
        }
    }
}
