/*
 * Settings entry that supplies the email dialog layout and sends an email change to the server.
 * The dialog fragment reads the current address through getEmail. After the user confirms, it
 * calls updateEmail with the typed password and the new address. On success the session account's
 * username becomes the new address and a toast mentions activation. On failure the error body is
 * checked for an email-specific reason.
 */
package ui.prefs;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.strategeens.geens.R;

import api.AccountApi;
import app.Session;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class EmailPreference extends DialogPreference {
    private int layoutResId = R.layout.pref_dialog_email;

    public EmailPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EmailPreference(Context context) {
        this(context, null);
    }

    /**
     * Each shorter constructor ends in the four-argument one, using preferenceStyle as both the
     * style attribute and the style resource.
     */
    public EmailPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public EmailPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    /**
     * The account keeps the email as its username.
     */
    public String getEmail() {
        return Session.getInstance().getAccount().getUsername();
    }

    /**
     * The current password goes under "old_password". If a put throws, the trace is printed and
     * the request is still sent with whatever fields were already added.
     */
    public void updateEmail(String password, String newEmail) {
        JSONObject data = new JSONObject();
        try {
            data.put("email", newEmail);
            data.put("old_password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountApi.changeEmail(data, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {
                    try {
                        // The session changes only after the server accepts, so a failed call
                        // leaves the old address in place.
                        Session.getInstance().getAccount().setUsername(newEmail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(getContext(), R.string.user_email_update_activation, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The error string must be a JSON object; if it is not, the catch shows
                        // the generic server error.
                        JSONObject data = new JSONObject(response.getError());

                        if (data.has("email")) {
                            JSONArray emailErrors = data.getJSONArray("email");

                            // Only the first email error is checked. If it is anything other than
                            // "validation.iunique", no toast is shown.
                            if (emailErrors.getString(0).equals("validation.iunique")) {
                                Toast.makeText(getContext(), R.string.error_email_exists, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // An error with no "email" key gets the generic server message.
                            Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public int getDialogLayoutResource() {
        return layoutResId;
    }
}
