package ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.strategeens.geens.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.filelist.FileListAdapter;

/**
 * Folder chooser for the backup screen. It starts in the folder given as extra "path", opens a
 * folder on a tap and returns the folder shown as extra "folder_path" when the choose button is
 * pressed. Back returns RESULT_CANCELED without data.
 */
public class ListFileActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private String startPath;
    private File currentFolder;

    private TextView pathView;
    private FileListAdapter adapter;
    private List<FileListAdapter.FileItem> folders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_list_file);

        startPath = new File(getIntent().getStringExtra("path")).getAbsolutePath();

        pathView = (TextView) findViewById(R.id.tvCurrentPath);
        ListView listView = (ListView) findViewById(R.id.lvFolders);
        adapter = new FileListAdapter(this, R.id.lvFolders, folders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Button chooseButton = (Button) findViewById(R.id.bChooseFolder);
        chooseButton.setOnClickListener(this);

        showFolder(new File(startPath));
    }

    /**
     * Lists the sub folders of folder, sorted by name. ".." leads back up, but never above the
     * folder the chooser started in.
     */
    private void showFolder(File folder)
    {
        currentFolder = folder;
        pathView.setText(folder.getAbsolutePath());

        folders.clear();
        if (!folder.getAbsolutePath().equals(startPath))
        {
            folders.add(new FileListAdapter.FileItem("..", true));
        }
        // listFiles is null when the folder cannot be read, which shows it as empty.
        File[] children = folder.listFiles();
        if (children != null)
        {
            Arrays.sort(children);
            for (File child : children)
            {
                if (child.isDirectory() && !child.isHidden())
                {
                    folders.add(new FileListAdapter.FileItem(child.getName(), true));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String name = folders.get(position).getName();
        showFolder(name.equals("..") ? currentFolder.getParentFile() : new File(currentFolder, name));
    }

    @Override
    public void onClick(View v)
    {
        Intent result = new Intent();
        result.putExtra("folder_path", currentFolder.getAbsolutePath());
        setResult(RESULT_OK, result);
        this.finish();
    }
}
