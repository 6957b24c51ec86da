/*
 * Backs up and restores all stored content objects through one password-encrypted file on external
 * storage. The export task writes each content as one ASCII-escaped JSON line into an accumulator,
 * which it encrypts with the session password in blocks of 1,024,000 bytes. Attachment data
 * reaches that accumulator through a callback. The import task reads the file block by block,
 * decrypts each block with the password it is given, and rebuilds catalogs, texts and attachments
 * that are not yet stored. Both tasks share the progress dialog field, and the file picker fills
 * the location fields through onActivityResult.
 */
package ui.files;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import com.strategeens.geens.R;

import app.Session;
import app.database.AttachedFile;
import app.database.Attachment;
import app.database.Catalog;
import app.database.Content;
import app.database.Text;
import app.storage.EncodingUtils;
import app.storage.FileUtils;
import app.storage.JsonCallback;
import crypto.CryptoUtils;
import ui.activities.ListFileActivity;
import ui.activities.MainActivity;
import ui.dialogs.HelpDialogFragment;
import ui.dialogs.PasswordDialogFragment;
import ui.dialogs.ProgressDialogFragment;

public class ImportFragment extends Fragment implements View.OnClickListener {
	
	// plain bytes encrypted and written per block of the backup file
	private static final int BACKUP_CHUNK_SIZE = 1024000;
	
	private View rootView;
	
	private EditText importLocationEdit;
	private EditText exportLocationEdit;
	
	/**
	 * Request codes for the folder picker; onActivityResult uses them to decide which location
	 * field the chosen folder fills.
	 */
	private final int importRequestCode = 0;
	private final int exportRequestCode = 1;
	
	/**
	 * Set on each import click from the import field; the password dialog gets its path and
	 * ImportTask opens the stream on it.
	 */
	private File backupFile;
	/**
	 * Shared by both tasks: ExportTask creates it before its work starts, ImportTask only when it
	 * meets the meta line, so it can still be null when an import ends.
	 */
	private ProgressDialogFragment progressDialog;
	
	private ImageButton importLocationButton;
	private ImageButton exportLocationButton;
	
	private Button exportButton;
	private Button importButton;
		
	public ImportFragment() {}
	
	public static ImportFragment newInstance() {
		return new ImportFragment();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // enable the options menu here
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.f_backup_local, container, false);
        importLocationEdit = (EditText) rootView.findViewById(R.id.etImportLocation);
        exportLocationEdit = (EditText) rootView.findViewById(R.id.etExportLocation);
        
        // Both fields start at the same default file in the storage root; the picker replaces only
        // the folder, and the file name stays Backup.geens.
        exportLocationEdit.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Backup.geens");
        importLocationEdit.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Backup.geens");
        
        exportLocationButton = (ImageButton) rootView.findViewById(R.id.bChangeExportLocation);
        importLocationButton = (ImageButton) rootView.findViewById(R.id.bChangeImportLocation);
        exportButton = (Button) rootView.findViewById(R.id.bExport);
        importButton = (Button) rootView.findViewById(R.id.bImport);
        
        importLocationButton.setOnClickListener(this);
        exportLocationButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        
    	return rootView;
    }
    
    @Override
	public void onClick(View v) {
    	Intent intent;
	    switch(v.getId())
	    {
	      // Both location buttons open the folder list at the storage root; only the request code
	      // differs, and it picks the field that receives the result.
	      case R.id.bChangeExportLocation:
	    	intent = new Intent(getActivity().getApplicationContext(), ListFileActivity.class);
	    	Bundle b = new Bundle();
	    	b.putString("path", Environment.getExternalStorageDirectory().getAbsolutePath());
	    	intent.putExtras(b);
	    	startActivityForResult(intent, exportRequestCode);
	        break;
	      case R.id.bChangeImportLocation:
	    	intent = new Intent(getActivity().getApplicationContext(), ListFileActivity.class);
	    	Bundle b1 = new Bundle();
	    	b1.putString("path", Environment.getExternalStorageDirectory().getAbsolutePath());
	    	intent.putExtras(b1);
	    	startActivityForResult(intent, importRequestCode);
		    break;
	      case R.id.bExport:
	    	new ExportTask().execute();
	    	break;
	      case R.id.bImport:
	    	backupFile = new File(importLocationEdit.getText().toString());
	  		if(backupFile.exists()) {
	  			showPasswordDialog();
	  		} else {
	  			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.backup_missing), Toast.LENGTH_SHORT).show();
	  		}
	    	break;
	    }
	}
    
    private void showPasswordDialog() {
    	// The task goes to the password dialog inside its arguments, with the file path;
    	// doInBackground expects the password as its first argument.
    	ImportTask importTask =  new ImportTask();
		PasswordDialogFragment passwordFragment = new PasswordDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("filePath", backupFile.getAbsolutePath());
		bundle.putSerializable("localImport", importTask);
		passwordFragment.setArguments(bundle);
		passwordFragment.setCancelable(false);
		passwordFragment.show(getFragmentManager(), "BackupPasswordConfirmDialog");
    }
    
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        
        if(getActivity()!=null && !MainActivity.loginTimedOut) {
            // A cancelled pick leaves both fields unchanged, and so does a result that arrives
            // after the fragment detached or the login timed out.
            if (result==Activity.RESULT_CANCELED) return;
            Bundle extra = data.getExtras();
            switch (request) {
                case importRequestCode:
                	// The picker returns a folder and the fixed name is appended, e.g.
                	// /sdcard/Docs becomes /sdcard/Docs/Backup.geens.
                	importLocationEdit.setText(extra.getString("folder_path") + "/Backup.geens");
                break;
                case exportRequestCode:
                	exportLocationEdit.setText(extra.getString("folder_path") + "/Backup.geens");
                break;
            }
        }
    }
	
	/**
	 * The JSON text with its non-ASCII characters escaped, so that each char is one byte: a block
	 * then ends on a whole character, and the chars deleted after it are the bytes written.
	 */
	private static String ascii(String json) {
		StringBuilder escaped = new StringBuilder(json.length());
		for(char c : json.toCharArray()) {
			if(c < 128) escaped.append(c);
			else escaped.append(String.format("\\u%04x", (int) c));
		}
		return escaped.toString();
	}
	
	private class ExportTask extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Progress steps: one per content plus one for the final block. The meta line also carries
		 * this number so that the import can size its own dialog.
		 */
		private int progressMax = -1;
		private String outputPath;
		private boolean success = false;
		
		@Override
		protected void onPreExecute() {
			
			success = false;
			
			// With 10 stored contents this becomes 11; if the count query throws, it stays 1.
			progressMax = 1;
			
			try {
				progressMax += Content.getDao().queryForAll().size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			progressDialog = new ProgressDialogFragment();
			Bundle bundle = new Bundle();
			// The dialog gets one step more than it receives: 10 contents give a maximum of 12 and
			// 11 calls to publishProgress.
			bundle.putInt("max_value", progressMax+1);
			bundle.putString("title", getResources().getString(R.string.backingup));
			progressDialog.setArguments(bundle);
			progressDialog.setCancelable(false);
			progressDialog.show(getFragmentManager(), "ProgressDialog");
			
			// The path is read here on the UI thread, so doInBackground does not touch the view.
			outputPath = exportLocationEdit.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... queries) {
			StringBuilder contentAccumulator;
			File file = new File(outputPath);
		
			try {
				
				// An existing backup is removed first; the stream opened below creates the file
				// anew in either case.
				if(file.exists()) {
					file.delete();
				} else if(!file.createNewFile()) {
					// the file could not be created
				}
				
				FileOutputStream outputStream = new FileOutputStream(outputPath);
	
				JSONObject metaObject = new JSONObject();
				// The first line gives the import its progress size; each later line is one
				// content object or one JSON object from the attachment callback.
				metaObject.put("meta", "objectsLength");
				metaObject.put("size", progressMax);
				
				//ie. the session password
				String pw = Session.getCurrentUser().getKey().getPassword();
				
				contentAccumulator = new StringBuilder();
				contentAccumulator.append(metaObject.toString() + "\n");
				for(Content contentObject : Content.getDao().queryForAll()) {
					// Type 2 contents are attachments. Their file content is given the callback,
					// and every JSON object it delivers becomes its own line.
					if(contentObject.getType() == 2) {
						JsonCallback callback = new JsonCallback() {
							@Override
							public void onJson(JSONObject json) {
								try {
									JSONObject value= json.getJSONObject("value");
									int chunkNumber = value.getInt("chunk_number");
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// The separator goes before each object, so the accumulator ends
								// without a newline until the closing append.
								contentAccumulator.append("\n" + ascii(json.toString()));
								
								// After ascii, the byte count equals the char count, so deleting
								// BACKUP_CHUNK_SIZE chars drops exactly the bytes just encrypted;
								// 1,500,000 bytes give one block and leave 476,000.
								while(contentAccumulator.toString().getBytes().length >= BACKUP_CHUNK_SIZE) {
									byte[] encryptedBytes = null;
									try {
										encryptedBytes = CryptoUtils.encryptToBytes(
												Arrays.copyOfRange(contentAccumulator.toString().getBytes(), 0, BACKUP_CHUNK_SIZE), 
												pw);
										
										outputStream.write(encryptedBytes, 0, encryptedBytes.length);
										contentAccumulator.delete(0, BACKUP_CHUNK_SIZE);
									} catch (Exception e) {
										// the export fails: the block would be tried again forever
										throw new IllegalStateException(e);
									}
								}
							}
						};
						
						JSONObject attachmentJSON = contentObject.toJson();
						
						contentObject.getFileContent().uploadInChunks(attachmentJSON, callback);
					} else {
						String json = ascii(contentObject.toJson().toString());
						
						contentAccumulator.append("\n" + json);
						
						// Same block loop as in the callback, but here an encryption failure
						// leaves through the catches of doInBackground.
						while(contentAccumulator.toString().getBytes().length >= BACKUP_CHUNK_SIZE) {
							byte[] encryptedBytes = CryptoUtils.encryptToBytes(
									Arrays.copyOfRange(contentAccumulator.toString().getBytes(), 0, BACKUP_CHUNK_SIZE), 
									pw);
							
							outputStream.write(encryptedBytes, 0, encryptedBytes.length);
							contentAccumulator.delete(0, BACKUP_CHUNK_SIZE);
						}
					}
					
					// One step per content, however many blocks that content produced.
					publishProgress();
				}
				
				//write any leftovers whose length is less than BACKUP_CHUNK_SIZE
				byte[] encryptedBytes = CryptoUtils.encryptToBytes(contentAccumulator.append("\n").toString().getBytes(), pw);
				// This last block is shorter than the others and carries the newline that ends the
				// final object's line.
				outputStream.write(encryptedBytes, 0, encryptedBytes.length);
				publishProgress();
				
				outputStream.flush();
				outputStream.close();
				
				// Set only when every block was written; the broad catch below leaves success at
				// the false set in onPreExecute.
				success = true;
				
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDialog.incrementProgress();
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			progressDialog.dismiss();
			
			
		    // Success shows a toast only while the fragment is attached; failure shows a
		    // non-cancelable help dialog with the failure layout.
		    if(success) {
		    	if(getActivity() != null) {
		    		Toast.makeText(getActivity(), getResources().getString(R.string.action_success), Toast.LENGTH_SHORT).show();
		    	}
		    } else {
		    	HelpDialogFragment helpDialog = new HelpDialogFragment();
				Bundle b = new Bundle();
				b.putInt("view", R.layout.d_backup_failure_alert);
				helpDialog.setArguments(b);
				helpDialog.setCancelable(false);
				helpDialog.show(getFragmentManager(), "MessageDialog");
		    }

			super.onPostExecute(result);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public class ImportTask extends AsyncTask<Object, Integer, Void> implements Serializable{
	    private final int failureStatus = 0;
	    private final int successStatus = 1;
	    
	    /**
	     * Stays at failure unless the whole file was read and processed with no exception reaching
	     * doInBackground.
	     */
	    private int status = failureStatus;
	    
	    /**
	     * The task reaches the password dialog through its arguments, but it holds this screen,
	     * which can't be serialized: state saved with the dialog keeps no task.
	     */
	    private Object writeReplace() {
	    	return null;
	    }
	    
	    /**
	     * Temp file paths of the chunks of the attachment being restored; they are bound to it
	     * when its last chunk arrives, then cleared with the counters.
	     */
	    LinkedList<String> pendingChunks = new LinkedList<String>();
		int chunkNumber = 0;
		int chunkCount = 0;
	    String filePath;
	    
		@Override
	    protected Void doInBackground(Object... args) {
			String password = (String) args[0];
			
			try {
									
				File file = new File(filePath);
				
				FileInputStream inputStream = new FileInputStream(backupFile);
			
				// Each read is decrypted on its own, so the reads have to fall on the block
				// boundaries the export wrote; a shorter last read is trimmed before decrypting.
				int bufferLength = 1024212;
				int bytesRead = 0;
				byte[] bytes = new byte[bufferLength];
				
				String lines = "";
				
				while((bytesRead = inputStream.read(bytes)) != -1) {
					
					if(bytesRead != bufferLength) {
						bytes = Arrays.copyOfRange(bytes, 0, bytesRead);
					}
					byte[] decryptedBytes = CryptoUtils.decryptFromBytes(bytes, password);
					
					lines += new String(decryptedBytes);
					
					// Text without a line break waits and is joined with the next decrypted block.
					if(lines.contains("\n")) {
						lines = processLines(lines);
					}
				}
				inputStream.close();
				
				status = successStatus;
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("JSON EXCEPTION", "Errorrr :(((");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("INPUT OUTPUT EXCEPTION", "Errorrr :(((");
			} catch(Exception ex){
				ex.printStackTrace();
			}
			
			return null;
			
		}
		
		private String processLines(String lines) throws SQLException, JSONException {
			// Both \n and \r\n split lines; empty pieces, such as the one before a leading
			// separator, are skipped.
			String[] split = lines.split("\\r?\\n");
			for(String line: split) {
				if(line.equals("")) continue;
			
				if(line.equals(split[split.length-1])) {
				}
				JSONObject objectJSON;
				try {
					objectJSON = new JSONObject(line);
				}catch (NullPointerException e) {
					Log.d("BACKUP", "ERROR :((((((");
					e.printStackTrace();
					continue;
				}catch (JSONException e) {
					// an object split over two reads is joined with the next line
					if(leftover == null) {
						leftover = line;
						continue;
					}
					// Example: one read ends in {"id":5,"ty and fails; the next begins with
					// pe":1,...}, fails too and completes it. If the joined text still fails, the
					// exception ends the import as a failure.
					objectJSON = new JSONObject(leftover + line);
					leftover = null;
				}catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if(line == null) continue;
				
				// The meta line only sizes a new progress dialog and restores nothing.
				if(objectJSON.has("meta")) {
					String meta = objectJSON.getString("meta");
					if(meta.equals("objectsLength")) {
						
						progressDialog = new ProgressDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("max_value", objectJSON.getInt("size"));
						bundle.putString("title", getResources().getString(R.string.restoring));
						progressDialog.setArguments(bundle);
						progressDialog.setCancelable(false);
						progressDialog.show(getFragmentManager(), "ProgressDialog");
						progressDialog.setMaxProgress(objectJSON.getInt("size"));
					}
				} else if(Content.getDao().queryForEq("id", objectJSON.getLong("id")).isEmpty()) {
					
					switch(objectJSON.getInt("type")) {
						case 0:
							try {
								// The parent lookup may give null, and the catalog content is then
								// created with a null parent.
								Catalog parent = Catalog.getDao().queryForId(objectJSON.getInt("parent_id"));
								
								JSONObject catalogJSON = objectJSON.getJSONObject("value");
								Catalog c = new Catalog(catalogJSON);
								
								if(parent != null) {
									parent.save();
								}
								
								c.create();
								new Content(objectJSON, parent, c)
									.create();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						break;
						case 1:
							try {
								Catalog parent = Catalog.getDao().queryForId(objectJSON.getInt("parent_id"));
								
								JSONObject textJSON = objectJSON.getJSONObject("value");
								
								Text t = new Text(textJSON);
								t.create();

								new Content(objectJSON, parent, t)
									.create();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						break;
						case 2: {
							JSONObject attachmentJSON = objectJSON.getJSONObject("value");		
														
							try {
								chunkCount = attachmentJSON.getInt("chunks");
								int chunkIndex = attachmentJSON.getInt("chunk_number");
								
								// Example: with chunks 3, indices 0 and 1 are only stored as temp
								// files, and index 2 creates the attachment.
								if(chunkIndex == chunkCount - 1) {
									
									pendingChunks.push(FileUtils.writeTempFile(EncodingUtils.fromBase64(attachmentJSON.getString("base64"))));
									
									Attachment attachment = new Attachment(attachmentJSON);
									attachment.create();
									new Content(objectJSON, Catalog.getDao().queryForId(objectJSON.getInt("parent_id")), attachment)
										.create();
									
									// push adds at the front, so the paths are visited from the
									// last chunk back to the first.
									for(String path : pendingChunks) {
										new AttachedFile(path, attachment).save();
									}
									
									chunkCount = 0;
									chunkNumber = 0;
									
									pendingChunks.clear();
									
								} else {
									chunkNumber = attachmentJSON.getInt("chunk_number");
									
									pendingChunks.push(FileUtils.writeTempFile(EncodingUtils.fromBase64(attachmentJSON.getString("base64"))));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
				}
				
				// One step per non-empty line, meta lines and skipped duplicates included.
				publishProgress();
			}
			// The empty result clears the caller's buffer; an unfinished last line survives only
			// in leftover.
			return "";
		}
		
		/**
		 * Holds a line that failed to parse until the next failing line completes it.
		 */
		private String leftover = null;
		
		@Override
		protected void onPreExecute() {
			filePath = exportLocationEdit.getText().toString();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDialog.incrementProgress();
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			if(progressDialog != null) progressDialog.dismiss();
			
			// A failed import shows the missing-backup message whatever the cause.
			if(status == failureStatus) {
				Toast.makeText(getActivity().getApplicationContext(),
						getActivity().getResources().getString(R.string.backup_missing),
						Toast.LENGTH_SHORT).show();
			} else if(status == successStatus) {
				Toast.makeText(getActivity(), getResources().getString(R.string.action_success), Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
	}
}
