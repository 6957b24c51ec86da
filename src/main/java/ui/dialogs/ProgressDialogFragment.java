package ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.a.h;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.strategeens.geens.R;

public class ProgressDialogFragment extends h{
	private ProgressBar progressBar;
	private int maxValue = 100;
	
	@Override
	public Dialog c(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(n());
		
		// Get the layout inflater
		LayoutInflater inflater = n().getLayoutInflater();
	    View v = inflater.inflate(R.layout.d_progress, null);
	    progressBar = (ProgressBar)v.findViewById(R.id.pbLoading);
	    
	    builder.setTitle(o().getString(R.string.please_wait));
	    
		try {
		    // When "max_value" is absent the maximum is 1. Missing arguments throw instead, which
		    // gives 20 and keeps the please-wait title.
		    maxValue = j().getInt("max_value", 1);
		    builder.setTitle(j().getString("title"));
		} catch(Exception e) {
			maxValue = 20;
			e.printStackTrace();
		}
		
	    progressBar.setMax(maxValue);
	    
		builder.setNegativeButton(o().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
                b();
			}
		});
		
		builder.setView(v);

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	public void incrementProgress() {
		// Call this only after c() has run, since progressBar is set there. Each call advances the
		// bar by one.
		progressBar.setProgress(progressBar.getProgress() + 1);
	}
	
	public void setMaxProgress(int newMax) {
		// A call made before c() is ignored. c() then takes the maximum from "max_value" instead.
		if(progressBar != null) {
			progressBar.setMax(newMax);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
