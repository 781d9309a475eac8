/*
 * Shows one of two file lists. The camera's files are fetched through the camera api on a
 * background thread and arrive on the handler. The phone's download folder is read straight from
 * disk. The handler takes the file list, found by bundle state 100, and the progress messages of a
 * camera delete, and once a delete ends it asks the camera for the list again. Constants.isList
 * and Constants.isMultiSelect are shared static flags, so the chosen view outlives this screen.
 */
package com.welnorel.wearcam.wasp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.welnorel.wearcam.wasp.adapter.FilesGridAdapter;
import com.welnorel.wearcam.wasp.adapter.FilesListAdapter;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File browser: the camera's files as a list (download a file with its row button, or select
 * several and delete them on the camera) and the phone's downloaded files as a grid (select
 * several and delete them from the phone). Constants.isList picks which one shows.
 */
public class FilesListActivity extends Activity implements View.OnClickListener {
	/**
	 * Chosen by AppContext.getApiVersion from the saved settings, so A5, A7 and NovaTek cameras
	 * all sit behind one interface.
	 */
	AmbaApiInterface api;
	ListView listView;
	GridView gridView;
	Button switchButton;
	FilesListAdapter listAdapter;
	FilesGridAdapter gridAdapter;
	/**
	 * The camera's list as last received; the scroll listener compares the shown row count with
	 * its size, and delete passes on a copy of it.
	 */
	List<FilesModels> cameraFiles = new ArrayList<FilesModels>();
	ProgressDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files_list);
		api = AppContext.getApiVersion(this);
		// Selection mode always starts off when the screen opens, while isList keeps its value
		// from the last visit.
		Constants.isMultiSelect = false;
		listView = (ListView) findViewById(R.id.files_list);
		gridView = (GridView) findViewById(R.id.files_grid);
		switchButton = (Button) findViewById(R.id.files_switch);
		switchButton.setOnClickListener(this);
		findViewById(R.id.files_select).setOnClickListener(this);
		findViewById(R.id.files_delete).setOnClickListener(this);
		findViewById(R.id.files_grid_setting).setOnClickListener(this);

		listAdapter = new FilesListAdapter(this);
		// Ten more rows each time the last shown row comes into view.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Example: with 10 rows shown, firstVisibleItem 3 and visibleItemCount 7 over 25
				// camera files, 3 + 7 >= 10 and 10 < 25, so addCount runs; once all 25 rows show,
				// the last check stops it.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& totalItemCount < cameraFiles.size()) {
					listAdapter.addCount();
				}
			}
		});
		// Starts empty; loadPhoneFiles fills it from disk whenever the grid is shown and after
		// each phone delete.
		gridAdapter = new FilesGridAdapter(this, new ArrayList<FilesModels>());
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (Constants.isMultiSelect) {
					gridAdapter.changeState(position);
				}
			}
		});
		showList(Constants.isList);
	}

	private void showList(boolean isList) {
		// Written back to the shared flag, so the delete button and the next visit know which view
		// is showing.
		Constants.isList = isList;
		listView.setVisibility(isList ? View.VISIBLE : View.GONE);
		gridView.setVisibility(isList ? View.GONE : View.VISIBLE);
		findViewById(R.id.files_grid_setting).setVisibility(isList ? View.GONE : View.VISIBLE);
		switchButton.setText(isList ? R.string.files_phone : R.string.files_camera);
		if (isList) {
			loadCameraFiles();
		} else {
			loadPhoneFiles();
		}
	}

	private void loadCameraFiles() {
		new Thread() {
			@Override
			public void run() {
				// The result comes back on handler, which was created on the main thread, so the
				// views are only changed there.
				api.getFileList(handler);
			}
		}.start();
	}

	private void loadPhoneFiles() {
		List<FilesModels> phoneFiles = new ArrayList<FilesModels>();
		File[] files = new File(HDCamUtils.getFilePath()).listFiles();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// listFiles gives null when the folder can't be read, and the loop condition treats that
		// as no files.
		for (int i = 0; files != null && i < files.length; i++) {
			// Size is kept as the byte count in text, to match the String fields FilesModels
			// holds.
			phoneFiles.add(new FilesModels(files[i].getName(), files[i].getAbsolutePath(),
					String.valueOf(files[i].length()), format.format(new Date(files[i].lastModified()))));
		}
		// The grid's selection is cleared before the new list goes in, since old positions may no
		// longer match.
		gridAdapter.removeChoose();
		gridAdapter.setDataChange(phoneFiles);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.files_switch:
			showList(!Constants.isList);
			break;
		case R.id.files_select:
			Constants.isMultiSelect = !Constants.isMultiSelect;
			// Leaving selection mode drops the choices in both adapters; the list is redrawn
			// either way.
			if (!Constants.isMultiSelect) {
				listAdapter.removeChoose();
				gridAdapter.removeChoose();
			}
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.files_delete:
			if (Constants.isList) {
				List<FilesModels> selected = listAdapter.getDeleteList();
				if (!selected.isEmpty()) {
					// The api gets a copy of cameraFiles as its result list; HttpThreadHelper
					// removes each deleted file from the list it is given, so the shown list stays
					// as it is until the next fetch.
					api.deleteFile(selected, handler, true, new ArrayList<FilesModels>(cameraFiles));
				}
			} else {
				for (FilesModels file : gridAdapter.getDeleteList()) {
					// Phone files are deleted here directly, and the grid is then reread from
					// disk, so a file that failed to delete still shows.
					new File(file.getmPath()).delete();
				}
				loadPhoneFiles();
			}
			break;
		case R.id.files_grid_setting:
			startActivity(new Intent(this, GridSettingActivity.class));
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A file list reply is known by its bundle, not by msg.what; every other message is
			// told apart by what.
			if (msg.getData().getInt("state") == 100) {
				// A copy, so that the camera api refilling its own list leaves this one alone.
				cameraFiles = new ArrayList<FilesModels>(
						(List<FilesModels>) msg.getData().getSerializable("result"));
				// Also published in Constants.resultall for other screens to read.
				Constants.resultall = cameraFiles;
				// A new adapter shows its first ten rows of the files it is given.
				listAdapter = new FilesListAdapter(FilesListActivity.this);
				listAdapter.setListItems(cameraFiles);
				listView.setAdapter(listAdapter);
				return;
			}
			switch (msg.what) {
			case 109:
				// 109 opens the bar with arg2 as the file count, each 111 moves it one step, and
				// 107 carries the successes in arg1 and the total in arg2.
				deleteDialog = new ProgressDialog(FilesListActivity.this);
				deleteDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				deleteDialog.setMessage(getString(R.string.files_deleting));
				deleteDialog.setMax(msg.arg2);
				deleteDialog.show();
				break;
			case 111:
				if (deleteDialog != null) {
					deleteDialog.incrementProgressBy(1);
				}
				break;
			case 107:
				if (deleteDialog != null) {
					deleteDialog.dismiss();
				}
				// Example: 3 files chosen and 2 deleted give arg1 2 and arg2 3 in the result text.
				Toast.makeText(FilesListActivity.this,
						getString(R.string.files_delete_result, msg.arg1, msg.arg2),
						Toast.LENGTH_SHORT).show();
				// The camera is asked for its list again, so the deleted rows disappear.
				loadCameraFiles();
				break;
			case 104:
				// The last message of a delete, also when the camera gave no token and no 107 came.
				if (deleteDialog != null) {
					deleteDialog.dismiss();
				}
				loadCameraFiles();
				break;
			default:
				break;
			}
		}
	};
}
