package ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.strategeens.geens.R;

public class ProgressDialogFragment extends DialogFragment{
	private ProgressBar progressBar;
	private int maxValue = 100;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
	    View v = inflater.inflate(R.layout.d_progress, null);
	    progressBar = (ProgressBar)v.findViewById(R.id.pbLoading);
	    
	    builder.setTitle(getResources().getString(R.string.please_wait));
	    
		try {
		    // When "max_value" is absent the maximum is 1. Missing arguments throw instead, which
		    // gives 20 and keeps the please-wait title.
		    maxValue = getArguments().getInt("max_value", 1);
		    builder.setTitle(getArguments().getString("title"));
		} catch(Exception e) {
			maxValue = 20;
			e.printStackTrace();
		}
		
	    progressBar.setMax(maxValue);
	    
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
                dismiss();
			}
		});
		
		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	public void incrementProgress() {
		// Call this only after onCreateDialog() has run, since progressBar is set there. Each call advances the
		// bar by one.
		progressBar.setProgress(progressBar.getProgress() + 1);
	}
	
	public void setMaxProgress(int newMax) {
		// A call made before onCreateDialog() is ignored. onCreateDialog() then takes the maximum from "max_value" instead.
		if(progressBar != null) {
			progressBar.setMax(newMax);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
