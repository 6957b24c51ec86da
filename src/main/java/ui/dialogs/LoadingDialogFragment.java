package ui.dialogs;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.strategeens.geens.R;

public class LoadingDialogFragment extends DialogFragment{
	
	// Number of pending loads; the dialog is dismissed when it drops to zero
	private int loadingCount;
	
	public static LoadingDialogFragment newInstance(String message) {
		LoadingDialogFragment frag = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        // Every new instance starts with a count of 1, so one setLoading(false) brings it to zero
        // and dismisses the dialog.
        frag.setLoading(true);
        return frag;
    }
	
	public Dialog onCreateDialog(Bundle onSavedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.LoadingDialog);
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.d_loading, null);
		TextView messageTextView = (TextView) v.findViewById(R.id.dialogMessage);
		
		// The loading string is used when no "message" argument was given.
		messageTextView.setText(getArguments().getString("message", getResources().getString(R.string.loading)));
		
		ImageView background = (ImageView) v.findViewById(R.id.main_progress);
		background.setBackgroundResource(R.drawable.loading_gif);
		AnimationDrawable frameAnimation = (AnimationDrawable) background.getBackground();
		// The frame animation is started before the dialog is returned, so it is already running
		// when the dialog appears.
		frameAnimation.start();
		
		builder.setView(v);

		// Create the AlertDialog object and return it
		setCancelable(false);
		// wrapDialog returns the dialog as is.
		return wrapDialog(builder.create());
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
	public void onStart() {
		
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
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
        	// Any exception from dismissAllowingStateLoss() is swallowed, so this can be called when
        	// there is nothing to dismiss. It also dismisses after the state was saved.
        	dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}

}
