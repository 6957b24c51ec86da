package ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.strategeens.geens.R;

import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import ui.files.BrowserFragment;

/**
 * Share dialog for the items FileManager selected (cmi_share). It asks for the recipients' emails
 * or nicknames, comma-separated, and whether they see the sharer's email or nickname, and hands
 * them to the browser's file manager through BrowserFragment.shareToUsers.
 * EMAIL and NICKNAME are the identity types the requests carry.
 */
public class IdentityType extends DialogFragment {

    public static final int EMAIL = 0;
    public static final int NICKNAME = 1;

    /**
     * Access type given to the recipients' copies of the item passwords.
     */
    private static final int SHARED_ACCESS_TYPE = 1;

    public IdentityType() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.d_identity_type, null);
        final EditText identitiesInput = (EditText) view.findViewById(R.id.etIdentities);
        final RadioGroup sharedFromGroup = (RadioGroup) view.findViewById(R.id.rgSharedFromIdentity);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share_with);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int sharedFromIdentity = sharedFromGroup.getCheckedRadioButtonId() == R.id.rbShareAsNickname ? NICKNAME : EMAIL;
                share(identitiesInput.getText().toString(), sharedFromIdentity);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * The answer arrives after the dialog is gone, so the toast uses the application context.
     */
    private void share(String text, int sharedFromIdentity) {
        final Context context = getActivity().getApplicationContext();
        BrowserFragment browser = (BrowserFragment) getFragmentManager().findFragmentById(R.id.content_frame);
        browser.shareToUsers(text.split(","), sharedFromIdentity, SHARED_ACCESS_TYPE,
                new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (response.hasError()) {
                            Toast.makeText(context, R.string.error_server, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.action_success, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
