/*
 * Feeds a list view from an array of SettingsItem, using two kinds of row: group headers and
 * key/value setting rows. getItemViewType tells the list which kind each position needs, so a
 * recycled row only comes back for a position of the same kind. getView builds a new row and its
 * view holder when there is none to reuse, and otherwise takes the holder from the row's tag. It
 * then fills the row from the item, and the item's type decides how the value text looks.
 */
package zixi.com.zixionaircore.onair.adapters;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zixi.com.zixionaircore.R;

public class SettingsAdapter extends BaseAdapter {

	private static final String TAG = SettingsAdapter.class.getSimpleName().toString();
	
	private LayoutInflater mInflater;
	/**
	 * The constructor keeps the caller's array itself, while replaceAll stores a copy of it; in
	 * both cases the SettingsItem objects are shared with the caller.
	 */
	private SettingsItem[] mData;
	
	public void replaceAll(SettingsItem[] data) {
		mData = new SettingsItem[data.length];
		System.arraycopy(data, 0, mData, 0, data.length);
	}
	
	public SettingsAdapter(Context ctx, SettingsItem[] data) {
		mData = data;
		mInflater = LayoutInflater.from(ctx);
	}
	
	static class GroupViewHolder {
		TextView groupName;
		
	}
	
	static class ItemViewHolder {
		TextView keyId;
		TextView valueText;
	}
	
	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Object getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types: 0 for group headers and 1 for setting rows, matching getItemViewType.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mData[position].isGroup() ? 0: 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = null;
		GroupViewHolder gvh = null;
		getItemViewType(position);
		
		if (convertView  == null) {
			if (mData[position].isGroup()) {
				// The grey background is set only when the header row is first built, and a
				// recycled header row keeps it.
				convertView = mInflater.inflate(R.layout.setting_list_group, parent, false);
				gvh = new GroupViewHolder();
				gvh.groupName = (TextView) convertView.findViewById(R.id.list_item_group_caption);
				convertView.setBackgroundColor(0xe6e6e6e6);
				convertView.setTag(gvh);
			} else {
				convertView = mInflater.inflate(R.layout.setting_list_item, parent, false);
				holder = new ItemViewHolder();
				holder.keyId = (TextView) convertView.findViewById(R.id.list_item_item_key);
				holder.valueText = (TextView) convertView.findViewById(R.id.list_item_item_value);
				convertView.setTag(holder);
			}
		} else {
			// The list only hands back a recycled row of the same view type, so the tag holds the
			// holder kind this cast expects.
			if (mData[position].isGroup()) {
				gvh = (GroupViewHolder) convertView.getTag();
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
		}
		
		// gvh is set only for group items, so this test picks the header branch from the item's
		// own kind.
		if (gvh != null) {
			gvh.groupName.setText(mData[position].groupName());
			convertView.setClickable(true);
		} else {
			convertView.setClickable(false);
			// For a setting row, the name passed to the item's constructor is shown as its key.
			holder.keyId.setText(mData[position].groupName());
			// Colour and transformation are reset on every bind because a recycled row may still
			// carry grey text or password masking from the item it showed before.
			holder.keyId.setTextColor(0xff000000);
			holder.valueText.setTextColor(0xff000000);
			holder.valueText.setTransformationMethod(null);
			switch(mData[position].type()) {
			case SIT_NUMERIC:
				holder.valueText.setText(mData[position].getValue());
				holder.valueText.setHint(mData[position].getHint());
				break;
			case SIT_PASSWORD:
				holder.valueText.setText(mData[position].getValue());
				holder.valueText.setHint(mData[position].getHint());
				holder.valueText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				break;
			case SIT_READ_ONLY:
				holder.valueText.setText(mData[position].getValue());
				// Read-only values are drawn in a translucent grey instead of black.
				holder.valueText.setTextColor(0x6e6e6e6e);
				holder.valueText.setHint(mData[position].getHint());
				break;
			case SIT_STRING:
				holder.valueText.setText(mData[position].getValue());
				holder.valueText.setHint(mData[position].getHint());
				break;
			case SIT_URL:
				holder.valueText.setText(mData[position].getValue());
				holder.valueText.setHint(mData[position].getHint());
				break;
			// The text shows the chosen entry: with values {"720p","1080p"} and a selected id of 1
			// it shows "1080p". With no values array it shows the item's fallback hint, and with
			// id -1 it is empty. An id of 2 or more is logged and no text is set.
			case SIT_SELECT_FROM_VALUES:
				holder.valueText.setHint(mData[position].groupName());
				if (mData[position].getValues() == null) {
					holder.valueText.setText(mData[position].getHint());
				} else if (mData[position].getSelectedId() != -1) {
					int j = mData[position].getSelectedId();
					if (j >= mData[position].getValues().length) {
						Log.e(TAG, "SHIT");
					} else {
						holder.valueText.setText(mData[position].getValues()[mData[position].getSelectedId()]);
					}
				} else {
					holder.valueText.setText("");
				}
			}
		}
		
		return convertView;
	}
}
