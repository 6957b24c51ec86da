package ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.strategeens.geens.R;

import app.Session;

public class HelpDialogFragment extends DialogFragment{
	private int viewId = -1;
	
	public HelpDialogFragment() {
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroyView() {
	    Dialog dialog = getDialog();
	    if (dialog != null && getRetainInstance())
	        dialog.setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle onSavedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		readViewArgument();
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
	    // A layout id must be passed under "view". The -1 default is not a layout, and inflating
	    // it fails.
	    View v = inflater.inflate(viewId, null);
		builder.setNeutralButton(getActivity().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int id) {
				// Pressing OK stores false under "disableHelpAlert" in the session preferences
				// before dismiss() runs.
				Session.getInstance().getPreferences().put("disableHelpAlert", false);
				dismiss();
			}
		});
		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
    private void readViewArgument() {
        viewId = getArguments().getInt("view", -1);
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
}
