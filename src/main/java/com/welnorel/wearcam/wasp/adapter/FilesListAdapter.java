/*
 * Lists camera files as rows with name, size, time, a download button and a selection box. Rows
 * are paged: getCount reports at most Num items and addCount grows Num by ten. Selection flags in
 * mImage_bs run parallel to mItems by index, kept aligned by addItem and setListItems. The
 * download button hands its row position to lvButtonListener, which marks the file as downloading,
 * builds the remote path and a time-suffixed local name and starts UpdateApkThread. Its callback
 * clears the mark and redraws, and getView picks the button icon from that mark and the local
 * files.
 */
package com.welnorel.wearcam.wasp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorel.wearcam.wasp.R;
import com.welnorel.wearcam.wasp.api.NovaTekApi;
import com.welnorel.wearcam.wasp.helpers.AppContext;
import com.welnorel.wearcam.wasp.helpers.HttpThreadHelper;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.FilesModels;
import com.welnorel.wearcam.wasp.utils.Constants;
import com.welnorel.wearcam.wasp.utils.HDCamUtils;
import com.welnorel.wearcam.wasp.utils.UpdateApkThread;
import com.welnorel.wearcam.wasp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FilesListAdapter extends BaseAdapter {

	/** Remember our context so we can use it when constructing views. */
	private Context mContext = null;
	private List<FilesModels> mItems = new ArrayList<FilesModels>();
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	private boolean multiChoose = true;
	/**
	 * Number of rows shown; starts at 10 and is capped to the list size by getCount and addCount.
	 */
	int Num = 10;
	public static final int DOWNLOAD_OK = 2008;
	int i = 1;
	View curView;
	private LayoutInflater mInflater = null;
	/**
	 * One switch for all rows: isEnabled and areAllItemsEnabled both return it.
	 */
	private boolean enabledNow = true;
	AmbaApiInterface api;
	ArrayList<FilesModels> checkfiles;

	public FilesListAdapter(Context context) {
		api = AppContext.getApiVersion(context);
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkfiles = new ArrayList<FilesModels>();
	}

	/**
	 * Appends an unset flag with each item, so flags and items stay the same length.
	 */
	public void addItem(FilesModels it) {
		mItems.add(it);
		mImage_bs.add(false);
	}

	/**
	 * Starts one unset selection flag per item of the new list; flags of the old list are
	 * dropped, so none lands on another file.
	 */
	public void setListItems(List<FilesModels> lit) {
		mItems = lit;
		mImage_bs.clear();
		for (int i = 0; i < lit.size(); i++) {
			mImage_bs.add(false);

		}
	}

	/** @return The number of items currently shown */
	public int getCount() {
		// Num is kept when non-zero and below the list size, else reset to the size: with 25 items
		// it stays 10, with 6 items it becomes 6, and 0 grows to the whole list.
		if (Num < mItems.size() && Num != 0) {
		} else {
			Num = mItems.size();
		}
		return ((mItems != null) && (mItems.size() != 0)) ? Num : 0;

	}

	public int addCount() {

		// With 25 items, successive calls give 20, then 30 capped to 25.
		Num += 10;
		if (Num > mItems.size()) {
			Num = mItems.size();
		}

		notifyDataSetChanged();
		return Num;

	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setEnabled(boolean enabled) {
		enabledNow = enabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return enabledNow;
	}

	@Override
	public boolean isEnabled(int position) {
		return enabledNow;
	}

	/**
	 * Strips spaces, colons and hyphens, so "10:20:30" becomes "102030", the suffix used in local
	 * file names.
	 */
	public String getTim(String time) {
		time = time.replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "");
		return time;
	}

	/** @see android.widget.ListAdapter#getView(int, View, ViewGroup) */
	public View getView(final int position, View convertView, ViewGroup parent) {
		System.out.println("~~~~~~~~~~~~~~~~~~~~~" + position);
		FilesModels mIconifiedText = mItems.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.imagin, null);
			holder.file = (TextView) convertView.findViewById(R.id.file_name);
			holder.size = (TextView) convertView.findViewById(R.id.file_size);
			holder.time = (TextView) convertView.findViewById(R.id.file_time);
			holder.button = (ImageButton) convertView
					.findViewById(R.id.imageButton1);
			holder.multi_select_list = (ImageButton) convertView
					.findViewById(R.id.multi_select_list);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Bind the data efficiently with the holder
		String path = HDCamUtils.getFilePath() + "/" + mIconifiedText.getmText();
		String mSize = mIconifiedText.getmSize();
		File fpath = new File(path);
		// Downloads carry the file's time in their names, as the download button names them:
		// "X.mp4" becomes "X_thm_<time>.mp4" (thumbnail) or "X_<time>.mp4", "P.JPG" "P_<time>.jpg".
		String tim = getTim(mIconifiedText.getmTime());
		String path_thm = path.replace(".mp4", "_thm_" + tim + ".mp4");
		File fpath_thm = new File(path_thm);
		// Covers photos and videos alike; the two replaces run in turn and only the one matching
		// the name changes it.
		File fpath_tim = new File(path.replace(".JPG", "_" + tim + ".jpg").replace(".mp4", "_" + tim + ".mp4"));
		holder.button.setOnClickListener(new lvButtonListener(position));
		holder.file.setText(mIconifiedText.getmText());
		holder.size.setText(mSize);
		holder.time.setText(mIconifiedText.getmTime());

		// Constants.isMultiSelect is a shared switch: in selection mode the download button is
		// hidden and the box shown, except for thumbnail entries, whose names contain "_thm".
		if (Constants.isMultiSelect) {
			holder.button.setVisibility(View.GONE);
			if (!mIconifiedText.getmText().contains("_thm")) {
				holder.multi_select_list.setVisibility(View.VISIBLE);
			}
		} else {
			holder.multi_select_list.setVisibility(View.GONE);
			holder.button.setVisibility(View.VISIBLE);
		}

		// The enabled icon shows only when no download of the file exists locally, under its own
		// name or a time-suffixed one. A download in progress (below) also shows it.
		if (!fpath.exists() && !fpath_thm.exists() && !fpath_tim.exists()) {
			holder.button.setClickable(true);
			holder.button.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.down_bnt_enable));
		} else {
			holder.button.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.down_bnt_disenable));
		}

		// Runs after the local-file check, so a file marked as downloading overrides whatever icon
		// that check chose.
		if (mItems.get(position).isDownload()) {
			holder.button.setClickable(true);
			holder.button.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.down_bnt_enable));
		}

		// Set on every bind because rows are recycled and may carry another row's box.
		if (mImage_bs.elementAt(position)) {
			holder.multi_select_list.setBackgroundResource(R.drawable.icon_choice);
		} else {
			holder.multi_select_list.setBackgroundResource(R.drawable.select_box);
		}

		holder.multi_select_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changeState(position);
			}

		});
		return convertView;
	}

	public void removeChoose() {
		for(int i=0;i<mImage_bs.size();i++){
			if(mImage_bs.get(i).booleanValue()==true){
				mImage_bs.setElementAt(false,i);
			}
		}
		notifyDataSetChanged();
		
	}

	/**
	 * Collects chosen items in list order; flag i maps to mItems entry i.
	 */
	public List<FilesModels> getDeleteList() {
		List<FilesModels> deleteList= new ArrayList<FilesModels>();
		for(int i=0;i<mImage_bs.size();i++){
			if(mImage_bs.get(i).booleanValue()==true){
				deleteList.add(mItems.get(i));
			}
		}
		return deleteList;
	}

	class ViewHolder {
		TextView file;
		TextView size;
		TextView time;
		ImageButton button;
		ImageButton multi_select_list;
	}

	/**
	 * Passed to UpdateApkThread with the row position and file; the listener built in onClick
	 * clears the downloading mark and refreshes the list.
	 */
	public interface onDownloadLisener {
		void downLoadSuccess(int position, FilesModels file);
	}

	/**
	 * Built per row on each bind; it reads the file from mItems at click time, not at bind time.
	 */
	class lvButtonListener implements View.OnClickListener {
		String pathget;
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		public boolean getIsdowload(int position) {
			return false;
		}

		/**
		 * Finds the download button inside the last clicked view and shows the disabled icon.
		 */
		private void refreshDownloadButton() {
			ImageButton img = (ImageButton) curView
					.findViewById(R.id.imageButton1);
			img.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.down_bnt_disenable));
		}

		public void onClick(View v) {
			curView = v;
			final FilesModels file = mItems.get(position);
			// A second click while the file is marked as downloading only shows a toast.
			if (!file.isDownload()) {
				String down = Utils.getShared(mContext, "download_quality");
				// A missing preference and the stored text "null" both mean quality "0".
				if (down == null || down.equals("null")) {
					down = "0";
				}
				// Marked before the request starts, so repeat clicks are refused until
				// downLoadSuccess clears it.
				file.setDownload(true);
				String text = file.getmText();
				String tim = getTim(mItems.get(position).getmTime());
				// Only non-NovaTek cameras rename photos here: "P.JPG" becomes "P_<time>.jpg".
				if (!(api instanceof NovaTekApi)) {
					text = text.replace(".JPG", "_" + tim + ".jpg");
				}
				pathget = file.getmPath();

				boolean isfind = false; // 为true说明有缩略图
				// At quality "0" a video's thumbnail version is fetched when Constants.resultall
				// lists one: for "X.mp4" with "X_thm.mp4" listed, the local name becomes
				// "X_thm_<time>.mp4" and the remote path ends in "X_thm.mp4".
				if (down.equals("0")) {
					List<FilesModels> filesall = Constants.resultall;
					for (int i = 0; i < filesall.size(); i++) {
						if (filesall.get(i).getmText().contains("_thm")) {

							if (filesall.get(i).getmText()
									.replaceAll("_thm.mp4", ".mp4")
									.equals(text)) {
								text = text
										.replace(".mp4", "_thm_" + tim + ".mp4");
								pathget = pathget.replaceAll(".mp4", "_thm.mp4");
								isfind = true;
							}
						}
					}

				}
				// Without a thumbnail match the full video is named "X_<time>.mp4"; photo names
				// hold no ".mp4" and stay as set above.
				if (!isfind) {
					text = text.replace(".mp4", "_" + tim + ".mp4");
				}
				System.out.println("jinfile.text()" + text);
				// Fetches from the camera address plus the remote path into the local download
				// folder under the built name.
				new UpdateApkThread(Constants.CAMERA_ADDRESS
						+ pathget,
						HDCamUtils.getFilePath() + "/", text,
						mContext, file, position, new onDownloadLisener() {

							@Override
							public void downLoadSuccess(int position,FilesModels file) {
		
								System.out.println("downLoadSuccess");
								file.setDownload(false);
								// NovaTek cameras get a further request to the same path with this
								// query once the download succeeds.
								if (api instanceof NovaTekApi) {
									new HttpThreadHelper(
											Constants.CAMERA_ADDRESS, pathget,
											"?custom=1&cmd=4001");
								}
								// Redraws so getView re-checks the local files and sees the
								// cleared mark.
								refreshView();
							}
						});
				i++;
			} else {
				Toast.makeText(mContext, R.string.isDownLoad,
						Toast.LENGTH_SHORT).show();
			}
			System.out.println("file + " + file.isDownload());
		}
	}

	public void refreshView() {
		this.notifyDataSetChanged();
	}

	/**
	 * Flips the flag at position and redraws, so the box switches between the check icon and the
	 * empty box.
	 */
	public void changeState(int position) {
		if (multiChoose == true)
			mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
		notifyDataSetChanged();
	}
}
