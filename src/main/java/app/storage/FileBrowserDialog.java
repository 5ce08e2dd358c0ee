/*
 * Shows a dialog that lists the folders below a root directory and returns the chosen folder's
 * path to a host fragment. The root is external storage or the app's current path, picked by an
 * argument. A tap on a folder row reloads the list for that folder, and the ".." row goes back to
 * the parent recorded by loadDirectory. The copy button passes the currently shown folder to the
 * target fragment, or else the parent fragment. The browsing position and the argument values are
 * kept in static fields, so every instance shares them.
 */
package app.storage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldeto.usbotgtrial.MyApplication;
import com.caldeto.usbotgtrial.R;

import app.files.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowserDialog extends DialogFragment {

	public String rootPath;
	public ArrayList folders;
	public ArrayList files;
	public static File currentDirectory;
	/**
	 * loadDirectory sets this to the parent of the folder being shown, and the ".." row navigates
	 * here.
	 */
	public static String parentDirectory;
	public ListView listView;
	private FileListAdapter adapter;
	public TextView pathView;
	public Button cancelButton;
	public Button copyButton;
	public TextView titleView;
	public static String clickedFileName = "";
	public static long clickedFileSize = 0;
	public static boolean copyOrMove = false;
	public static boolean showLocalStorage = true;

	public FileBrowserDialog(){

	}

	/**
	 * Packs the arguments into a Bundle that onCreateView reads back. operation picks the save-to
	 * heading, and scanLocalStorage picks external storage over the current path as the root.
	 */
	public static FileBrowserDialog newInstance(String filename, long filesize, boolean operation, boolean scanLocalStorage) {
		Bundle args = new Bundle();
		args.putString("com.caldeto.usbotg.clickedfileName",filename);
		args.putLong("com.caldeto.usbotg.clickedfileSize",filesize);
		args.putBoolean("com.caldeto.usbotg.copyormove",operation);
		args.putBoolean("com.caldeto.usbotg.showlocalstorage",scanLocalStorage);
		FileBrowserDialog fragment = new FileBrowserDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);

	}

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, Bundle b){
		// The arguments are copied into the static fields before inflating, so onViewCreated sees
		// them.
		clickedFileName = getArguments().getString("com.caldeto.usbotg.clickedfileName");
		clickedFileSize = getArguments().getLong("com.caldeto.usbotg.clickedfileSize");
		copyOrMove = getArguments().getBoolean("com.caldeto.usbotg.copyormove");
		showLocalStorage = getArguments().getBoolean("com.caldeto.usbotg.showlocalstorage");
		return li.inflate(R.layout.filebrowser_layout,container,false);
	}

	@Override
	public void onResume() {
		super.onResume();

		Dialog dialog = getDialog();
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Stretches the dialog to full width. The dialog and its window exist by the time onResume
		// runs.
		dialog.getWindow().setLayout(width, height);
	}

	@Override
	public void onViewCreated(View v, Bundle b){
		super.onViewCreated(v,b);

		titleView = v.findViewById(R.id.filebrowser_title);
		titleView.setText(getString(copyOrMove ? R.string.filebrowser_heading_saveto : R.string.filebrowser_heading_openfolder));

		listView = (ListView) v.findViewById(android.R.id.list);
		folders = new ArrayList();
		files = new ArrayList();
		
		// rootPath bounds navigation, because loadDirectory adds no ".." row when it shows the
		// root.
		rootPath = showLocalStorage ? Environment.getExternalStorageDirectory().getAbsolutePath() : MyApplication.getCurrentPath();
		parentDirectory = "";

		currentDirectory = new File(rootPath);

		pathView = v.findViewById(R.id.filebrowser_storagepath);		
		String pathSetText = currentDirectory.getAbsolutePath() + File.separator;	
		pathView.setText(pathSetText);
		
		loadDirectory(currentDirectory);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent,View view,int position,long rid) {
				// Rows come from the folders list, so each row is a directory.
				FileItem it = (FileItem) adapter.getItem(position);
				if(it.isDirectory){
					folders.clear();
					files.clear();
					// parentDirectory was set by the loadDirectory call for the folder now shown.
					if(it.name.equalsIgnoreCase("..")){
                        currentDirectory = new File(parentDirectory);
						pathView.setText(currentDirectory.getAbsolutePath() + File.separator);
						loadDirectory(currentDirectory);
					} else {
						currentDirectory = new File(it.path);
						pathView.setText(currentDirectory.getAbsolutePath() + File.separator);
						loadDirectory(currentDirectory);
					}
				}
			}
		});

		cancelButton = v.findViewById(R.id.filebrowser_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});

		copyButton = v.findViewById(R.id.filebrowser_copy);
		copyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The argument is not read. The listener receives the folder currently shown.
					notifySelected(-1);
				}
			});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before content is set, so the request is made here on
		// the newly created dialog.
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

	public void loadDirectory(File directory){
		folders.clear();
		files.clear();

		// listFiles returns null for an unreadable path or a non-directory. It is then shown as an
		// empty folder, with its ".." row.
		File[] list = directory.listFiles();
		if (list == null)
			list = new File[0];
		try{
			if(!directory.getAbsolutePath().equalsIgnoreCase(rootPath))
				folders.add(new FileItem("..",true,0L,"","", rootPath));
			for(File f : list){
				// Hidden folders are skipped, and files, hidden or not, go into files.
				if(f.isDirectory() && !f.isHidden()){
					folders.add(new FileItem(f.getName(),true,0L,"","", f.getAbsolutePath()));
				} else if(!f.isDirectory()){
					files.add(new FileItem(f.getName(),false,f.length(),"","",f.getAbsolutePath()));
				}
			}
		} catch (Exception e){}
		// Folders are sorted by name with case ignored, and the ".." row is placed by its name
		// like any other entry.
		Collections.sort(folders,new NameComparator());
		if(!directory.getAbsolutePath().equalsIgnoreCase(rootPath))
			parentDirectory = directory.getParent();
		// A new adapter is built over the folders list on each load, so files are never shown.
		adapter = new FileListAdapter(getActivity().getApplicationContext(),R.layout.file_view,folders);
		listView.setAdapter(adapter);
	}

	public static class NameComparator implements Comparator {
        public int compareByName(FileItem a,FileItem b){
            return a.name.toLowerCase().compareTo(b.name.toLowerCase());
        }
        @Override
        public int compare(Object a,Object b){
            return compareByName((FileItem)a,(FileItem)b);
        }
    }

	public void notifySelected(int storageID){
		// The host must implement OnPathSelectedListener. If neither a target nor a parent
		// fragment exists, the null listener throws on the next line, and a host of another type
		// fails the cast.
		OnPathSelectedListener listener = (OnPathSelectedListener) (getTargetFragment() != null ? getTargetFragment() : getParentFragment());
		listener.onPathSelected(currentDirectory.getAbsolutePath());
	}

	public interface OnPathSelectedListener {
		public void onPathSelected(String path);
	}

	private class FileListAdapter extends ArrayAdapter {

		public Context context;
		public LayoutInflater inflater;
		public int layoutResId;

		public FileListAdapter(Context context,int resource,ArrayList objects){
			super(context,resource,objects);
			this.context = context;
			this.layoutResId = resource;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			View view = convertView;
			ViewHolder holder;
			FileItem it;

			// Reads the dialog's folders list directly, which is the same list the adapter was
			// built on.
			it = (FileItem) folders.get(position);
			
			if (view==null){
				view = inflater.inflate(layoutResId,null);

				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.file_view_icon);
				holder.nameView = (TextView) view.findViewById(R.id.file_view_name);
				holder.container = (LinearLayout) view.findViewById(R.id.file_view_primary);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			if(it.isDirectory) holder.icon.setImageResource(R.drawable.fdlg_folder);

			String filename = it.name;

			holder.nameView.setText(filename);

			return view;
		}

		public class ViewHolder {
			public ImageView icon;
			public TextView nameView;
			public LinearLayout container;
		}
	}
}
