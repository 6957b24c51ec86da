/*
 * Asks for the password of an encrypted import file, checks it by decrypting the start of the
 * file, and on success passes it to the import task taken from the arguments. onCreateDialog reads
 * "filePath" and "localImport" from the arguments and forces the soft keyboard up. The confirm
 * button runs isPasswordValid, then either executes the task with the trimmed password or shows a
 * toast. hideKeyboard needs passwordField, so it works only after onCreateDialog has run.
 */
package ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

import com.strategeens.geens.R;

import crypto.CryptoUtils;
import ui.files.ImportFragment.ImportTask;

public class PasswordDialogFragment extends DialogFragment{
	private EditText passwordField;
	private String filePath;
	private ImportTask importTask;

	@Override
	public void onDestroyView() {
		Log.d("Log", "ON DESTROY");
		hideKeyboard();
	    // While the instance is retained, clearing the dismiss message keeps the dialog from being
	    // dismissed when the view is torn down during recreation, so it survives a rotation.
	    Dialog dialog = getDialog();
	    if (dialog != null && getRetainInstance())
	        dialog.setDismissMessage(null);
		super.onDestroyView();
	}
	
		@Override
		public Dialog onCreateDialog(Bundle onSavedInstanceState) {
			// Use the Builder class for convenient dialog construction
			setRetainInstance(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			 LayoutInflater inflater = getActivity().getLayoutInflater();
             View v = inflater.inflate(R.layout.d_password_confirm, null);
		     passwordField = (EditText)v.findViewById(R.id.etEncryptionPassword);
		     
		     filePath = getArguments().getString("filePath", "");
		     // The caller must put an ImportTask under "localImport" in the arguments, because the
		     // confirm button calls execute on it without a null check.
		     importTask = (ImportTask)getArguments().getSerializable("localImport");
		     
			final InputMethodManager _InputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    // The keyboard is forced up as soon as the dialog is built. hideKeyboard lowers it
		    // again on validation and in onDestroyView().
		    _InputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		    
		    builder.setPositiveButton(getActivity().getResources().getText(R.string.confirm), new DialogInterface.OnClickListener() {
					@SuppressWarnings("unchecked")
					public void onClick(DialogInterface dialog, int which) {						
						if (isPasswordValid()){
							// The task gets the same trimmed text that was checked, so leading or
							// trailing spaces in the entry are never part of the password.
							importTask.execute(passwordField.getText().toString().trim());

						} else{
							Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getText(R.string.invalid_password), Toast.LENGTH_SHORT).show();
						}
					}
			});
		    
			builder.setNegativeButton(getActivity().getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dismiss();
				}
			});
			
			builder.setView(v);

			// Create the AlertDialog object and return it
			return builder.create();
		}
		
	    /**
	     * Decrypts the start of the file with the entered password and checks that its
	     * first non-empty line is the expected JSON meta record.
	     */
	    private boolean isPasswordValid() {
	    	boolean isValid = false;

	    	File file = new File(filePath);
	    	
			hideKeyboard();
			try {
				FileInputStream stream = new FileInputStream(file);
				// Only the first 1024212 bytes are read and decrypted
				byte[] buffer = new byte[1024212];
				// For an empty file, read returns -1 and copyOfRange then throws, so the catch
				// below leaves the result false. A shorter read trims the buffer to the bytes
				// actually read.
				int actual = stream.read(buffer);
				stream.close();
				if (actual != 1024212) {
				    buffer = Arrays.copyOfRange(buffer, 0, actual);
				}
				String[] lines;
				if(buffer.length > 1024212){
				
					lines = new String(CryptoUtils.decryptFromBytes(Arrays.copyOfRange(buffer, 0, 1024212), passwordField.getText().toString().trim())).split("\\r?\\n");
				}else{
					lines = new String(CryptoUtils.decryptFromBytes(buffer, passwordField.getText().toString().trim())).split("\\r?\\n");
				}
				
				// Only the first non-empty line decides: the break ends the loop after it whether
				// or not it holds "meta":"objectsLength". Text that is not JSON, such as output
				// from a wrong password, throws and is caught, which gives false.
				for(String s : lines){
					if(!s.equals("")){
						JSONObject json = new JSONObject(s);
						if(json.has("meta")){
							if(json.getString("meta").equals("objectsLength")){
								isValid = true;
							}
						} 
						break;
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception ex){
				ex.printStackTrace();
			}

	    	
	    	return isValid;
	    	
	    }
	    
		public void hideKeyboard(){
			InputMethodManager _InputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			_InputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d("Log", "ON CANCEL");
			super.onCancel(dialog);
		}
}
