package ui.dialogs;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v7.app.d_2;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.strategeens.geens.R;

public class LoadingDialogFragment extends h{
	
	// Number of pending loads; the dialog is dismissed when it drops to zero
	private int loadingCount;
	
	public static LoadingDialogFragment newInstance(String message) {
		LoadingDialogFragment frag = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.g(args);
        // Every new instance starts with a count of 1, so one setLoading(false) brings it to zero
        // and dismisses the dialog.
        frag.setLoading(true);
        return frag;
    }
	
	public Dialog c(Bundle onSavedInstanceState) {
		// Use the Builder class for convenient dialog construction
		d_2.a_2 builder = new d_2.a_2(n(),
                R.style.LoadingDialog);
		// Get the layout inflater
		LayoutInflater inflater = n().getLayoutInflater();
		View v = inflater.inflate(R.layout.d_loading, null);
		TextView messageTextView = (TextView) v.findViewById(R.id.dialogMessage);
		
		// The loading string is used when no "message" argument was given.
		messageTextView.setText(j().getString("message", o().getString(R.string.loading)));
		
		ImageView background = (ImageView) v.findViewById(R.id.main_progress);
		background.setBackgroundResource(R.drawable.loading_gif);
		AnimationDrawable frameAnimation = (AnimationDrawable) background.getBackground();
		// The frame animation is started before the dialog is returned, so it is already running
		// when the dialog appears.
		frameAnimation.start();
		
		builder.b(v);

		// Create the AlertDialog object and return it
		b(false);
		// wrapDialog returns the dialog as is.
		return wrapDialog(builder.b());
	}

      /* Returns the dialog unchanged.
       *
       * @param dialog dialog to wrap
       * @return Dialog - the resulting dialog
       */
      private Dialog wrapDialog(Dialog dialog) {
    	  return dialog;
      }

	@Override
	public void f() {
		
		super.f();
		
	}
	
	@Override
	public void A() {
	    super.A();
	    
	}

public void setLoading(boolean isLoading) {
    if (isLoading) {
        loadingCount++;
    } else {
        loadingCount--;
    }
    // The check is <= 0 and the count is never clamped, so extra false calls leave it negative and
    // each one tries to dismiss again.
    if (loadingCount <= 0) {
        try {
        	// Any exception from b() is swallowed, so this can be called when there is nothing to
        	// dismiss.
        	b();
        } catch (Exception e) {
        }
    }
}

}
