/*
 * Feeds a list view with YouTube events, showing each one's name and an optional resolution label.
 * replaceAll swaps in a new array, and an empty or null list leaves none, which getCount reports
 * as zero rows. getView reuses rows through a view holder kept in the row's tag, and dims events
 * whose resolution is not supported.
 */
package zixi.com.zixionaircore.onair.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.YouTubeHandler.YoutubeEvent;

public class YoutubeEventAdapter extends BaseAdapter {

	private final static String TAG = YoutubeEventAdapter.class.getSimpleName().toString();
	static class ViewHolder {
		TextView eventName;
		TextView eventQuality;
	}
	
	private LayoutInflater mInflater;
	/**
	 * Null when there are no events, so getCount and getItem check for null before using it.
	 */
	private YoutubeEvent[] mData;

	public YoutubeEventAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mData != null ? mData.length : 0;
	}

	@Override
	public Object getItem(int i) {
		// Returns null for an index past the end or when there is no data.
		return (mData != null && mData.length > i) ?mData[i] : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	} 
	
	/**
	 * A null or empty list stores null rather than an empty array.
	 */
	public void replaceAll(ArrayList<YoutubeEvent> data) {
		if (data != null && data.size() > 0) {
			mData = new YoutubeEvent[data.size()];
			data.toArray(mData);
		} else {
			mData = null;
		}
	}

	/**
	 * Copies the array, so later changes to the caller's array don't reach the adapter.
	 */
	public void replaceAll(YoutubeEvent[] data) {
		mData = new YoutubeEvent[data.length];
		System.arraycopy(data, 0, mData, 0, data.length);
	}
	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		ViewHolder vh;
		YoutubeEvent data = mData[i];
		if (view == null) {
			view = mInflater.inflate(R.layout.item_youtube_layout, viewgroup, false);
			vh = new ViewHolder();
			vh.eventName = (TextView) view.findViewById(R.id.item_yt_event_name);
			vh.eventQuality = (TextView) view.findViewById( R.id.item_yt_event_quality);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		
		// A format of -1 hides the label, keeping its space through INVISIBLE; for example, a
		// format of 720 shows "720p".
		if (data.format != -1) {
			vh.eventQuality.setVisibility(View.VISIBLE);
			vh.eventQuality.setText(String.format("%dp", data.format));
		} else {
			vh.eventQuality.setVisibility(View.INVISIBLE);
		}
		
		vh.eventName.setText(data.name);
		if (data.isResulotionSupported) {
			vh.eventQuality.setTextColor(0xff000000);
			vh.eventName.setTextColor(0xff000000);
		} else {
			// Unsupported events are drawn in half-transparent black and their row is made
			// non-clickable.
			vh.eventQuality.setTextColor(0x80000000);
			vh.eventName.setTextColor(0x80000000); 
			view.setClickable(false);
		}
		return view; 
	}
}
