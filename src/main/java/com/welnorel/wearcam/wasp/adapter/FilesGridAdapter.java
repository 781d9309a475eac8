/*
 * Shows camera files in a grid, each cell drawing a thumbnail decoded from a path derived from the
 * file's own path, with a check icon layered on top when the cell is chosen. Selection lives in
 * mImage_bs, one flag per entry of files at the same index. setDataChange rebuilds both together,
 * changeState flips one flag, and getDeleteList and removeChoose read or clear the flags. Each
 * change ends in notifyDataSetChanged, so getView redraws cells from the current flags.
 */
package com.welnorel.wearcam.wasp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnorel.wearcam.wasp.R;
import com.welnorel.wearcam.wasp.impapi.AmbaApiInterface;
import com.welnorel.wearcam.wasp.models.FilesModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FilesGridAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
    List<FilesModels> files;
    private int lastPosition = -1;
    ArrayList<FilesModels> checkfiles;
	/**
	 * Selection flag per file, matched by position; true means chosen and draws the check layer.
	 */
	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
    AmbaApiInterface api;
    /**
     * changeState flips a flag only while this is true.
     */
    private boolean multiChoose = true;
    int mCount=0;
	public FilesGridAdapter(Context ctx,List<FilesModels> files_data) {
		// Gives every item its flag, so the grid can be shown before any setDataChange.
		setDataChange(files_data);
		checkfiles = new ArrayList<FilesModels>();
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return files == null ? 0 : files.size();
	}

	@Override
	public FilesModels getItem(int position) {
		// An empty list yields null instead of an index error; a non-empty list still needs a
		// valid position.
		return files.size()>0?files.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView image, imageView1;
		TextView time;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Empty defaults leave the cell undrawn when the list is empty, because the url.length()
		// check below skips all drawing.
		String url = "";
		String aTime = "";
        if(files.size()>0){
        	url = files.get(position).getmPath();
        	aTime = files.get(position).getmTime();
        }
        // Thumbnail path from file path: a video "X.mp4" gets "_thm" before its last four
        // characters and its extension swapped, giving "X_thm.jpg"; a photo "P.JPG" gets only the
        // infix, giving "P_thm.JPG".
        StringBuilder thuDirect = new StringBuilder(url);
        System.out.println("path  ------" + url);
        if (convertView == null) {
        	viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.files_grid_item, null);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.cam_image);
            viewHolder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
		if(url.length()>0){
			// A path containing any of these four spellings counts as video, and only video shows
			// the time label and the extra mark.
			if(url.contains(".mp4")||url.contains(".MP4")||url.contains(".mov")||url.contains(".MOV")){
				thuDirect.insert(url.length()-4, "_thm");	//视频文件缩略图
				thuDirect.replace(thuDirect.length()-4, thuDirect.length(), ".jpg");
				viewHolder.time.setText(aTime);
				viewHolder.time.setVisibility(View.VISIBLE);
				// A recycled cell may come from a photo, which hid this mark.
				viewHolder.imageView1.setVisibility(View.VISIBLE);
			}else{
				viewHolder.imageView1.setVisibility(View.GONE);
				viewHolder.time.setVisibility(View.GONE);
				thuDirect.insert(url.length()-4, "_thm");	//图片文件缩略图
				Bitmap mBitmap = BitmapFactory.decodeFile(thuDirect.toString());
				System.out.println(mBitmap);				
			}
			// This needs a flag at this position, which the constructor and setDataChange provide.
			viewHolder.image.setImageDrawable(makeBmp(thuDirect.toString(),mImage_bs.elementAt(position)));
		}
		return convertView;
	}

	/**
	 * Stacks the decoded thumbnail under the check icon; the icon is decoded only when b is true,
	 * otherwise the top layer holds no bitmap.
	 */
	private LayerDrawable makeBmp(String thuDirect, boolean b) {
		Bitmap mainBmp = BitmapFactory.decodeFile(thuDirect);
		Bitmap selectedBmp=null;
		if(b)
			selectedBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_choice);
		Drawable[] array = new Drawable[2];
		array[0] = new BitmapDrawable(mainBmp);
		array[1] = new BitmapDrawable(selectedBmp);
		LayerDrawable la = new LayerDrawable(array);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// Insets centre the icon: on a 1080-pixel-wide screen, 1080/16 is 67 in integer division,
		// minus 10 gives 57 pixels on each side.
		int width = ((dm.widthPixels / 16) - 10);
		la.setLayerInset(0, 0, 0, 0, 0);
		// 第2至第5个参数依次是左、上、右、下边距；
		la.setLayerInset(1, width, 30, width, 30);
		return la;
	}

	public void changeState(int position) {
		if (multiChoose == true)
			mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
		notifyDataSetChanged();
	}

	/**
	 * Collects chosen files in list order; flag i maps to files entry i, which holds because
	 * setDataChange sizes the flags to the list.
	 */
	public List<FilesModels> getDeleteList() {
		List<FilesModels> deleteList= new ArrayList<FilesModels>();
		for(int i=0;i<mImage_bs.size();i++){
			if(mImage_bs.get(i).booleanValue()==true){
				deleteList.add(files.get(i));
			}
		}
		return deleteList;
	}

	/**
	 * Clears every flag, so the redraw drops all check layers.
	 */
	public void removeChoose() {
		for(int i=0;i<mImage_bs.size();i++){
			if(mImage_bs.get(i).booleanValue()==true)
				mImage_bs.setElementAt(false,i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Starts one unset flag per item of the new list; flags of the old list are dropped, so none
	 * lands on another file.
	 */
	public void setDataChange(List<FilesModels> dataList) {
		this.files = dataList;
		System.out.println("setDataChange"+dataList.size());
		mImage_bs.clear();
		for(int i=0;i<dataList.size();i++){
			mImage_bs.add(false);
		}
		notifyDataSetChanged();
	}

	public List<FilesModels> getCheckList() {
		return checkfiles;
	}

	public List<FilesModels> getList() {
		return files;
	}
}
