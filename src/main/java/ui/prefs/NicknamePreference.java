/*
 * Settings entry that supplies the nickname dialog layout and the current nickname, and sends
 * nickname changes to the server. The request carries the new nickname, the current email taken
 * from the session username, and the typed password. On success it updates the session nickname
 * and calls activity.loadAccountInfo so the displayed account details refresh. Any error shows a
 * generic server toast.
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

import org.json.JSONObject;

import ui.activities.MainActivity;

@SuppressWarnings("unused")
public class NicknamePreference extends DialogPreference {
    private int layoutResId = R.layout.pref_dialog_nickname;

    public NicknamePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NicknamePreference(Context context) {
        this(context, null);
    }

    public NicknamePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public NicknamePreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    /**
     * Read from the session account, not from stored preference values.
     */
    public String getNickname() {
        return Session.getInstance().getAccount().getNickname();
    }

    /**
     * activity is used inside the callback, so it must still be usable when the response arrives.
     * The dialog passes its host activity, cast to MainActivity.
     */
    public void updateNickname(String password, String newNickname, MainActivity activity) {
        JSONObject data = new JSONObject();
        try {
            data.put("nickname", newNickname);
            data.put("email", Session.getInstance().getAccount().getUsername());
            data.put("old_password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountApi.updateUser(data, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {
                    // The session changes only after the server accepts, so a failed call keeps
                    // the old nickname.
                    Session.getInstance().getAccount().setNickname(newNickname);
                    activity.loadAccountInfo();

                    Toast.makeText(getContext(), R.string.user_update_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getDialogLayoutResource() {
        return layoutResId;
    }
}
