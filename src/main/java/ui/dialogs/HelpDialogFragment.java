package ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.a.h;
import android.view.LayoutInflater;
import android.view.View;

import com.strategeens.geens.R;

import app.Session;

public class HelpDialogFragment extends h{
	private int viewId = -1;
	
	public HelpDialogFragment() {
		d(true);
	}
	
	@Override
	public void h() {
	    Dialog dialog = c();
	    if (dialog != null && x())
	        dialog.setDismissMessage(null);
		super.h();
	}

	@Override
	public Dialog c(Bundle onSavedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(n());
		
		readViewArgument();
		
		// Get the layout inflater
		LayoutInflater inflater = n().getLayoutInflater();
	    // A layout id must be passed under "view". The -1 default is not a layout, and inflating
	    // it fails.
	    View v = inflater.inflate(viewId, null);
		builder.setNeutralButton(n().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int id) {
				// Pressing OK stores false under "disableHelpAlert" in the session preferences
				// before b() runs.
				Session.getInstance().getPreferences().put("disableHelpAlert", Boolean.valueOf(false));
				b();
			}
		});
		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
    private void readViewArgument() {
        viewId = j().getInt("view", -1);
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
}
