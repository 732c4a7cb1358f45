/*
 * Holds one row of the settings list: either a group header, built with the two-argument
 * constructor, or a setting with an id, a name and one of six display types. The constructor that
 * is used fixes the kind and sets the fields that kind needs, and the later setters change only
 * the value, the choice list or the selection.
 */
package zixi.com.zixionaircore.onair.adapters;

public class SettingsItem {
	/**
	 * Types for setting rows; SettingsAdapter reads them to choose how the value text is shown.
	 */
	public static  enum SettingsItemType {
		SIT_URL,
		SIT_NUMERIC,
		SIT_STRING,
		SIT_PASSWORD,
		SIT_READ_ONLY,
		SIT_SELECT_FROM_VALUES,
	};
	
	
	private int mId;
	private String mGroupName;
	private boolean mIsGroup;
	private SettingsItemType mType;
	private String mHint;
	private String [] mValues;
	private String mValue;
	/**
	 * Index into mValues for SIT_SELECT_FROM_VALUES items; SettingsAdapter treats -1 as nothing
	 * chosen.
	 */
	private int mSelected;
	private boolean mCommonSetting;
	
	public void setCommon() {
		mCommonSetting = true;
	}
	
	public boolean isCommonSetting() {
		return mCommonSetting;
	}
	
	public boolean isGroup() {
		return mIsGroup;
	}
	
	public String groupName() {
		return mGroupName;
	}
	
	public SettingsItemType type() {
		return mType;
	}
	
	public String getValue() {
		return mValue;
	}

	public String getHint() {
		return mHint;
	}
	
	public String[] getValues() {
		return mValues;
	}
	
	public int getSelectedId() {
		return mSelected;
	}
	
	public void setSelectedId(int selection) {
		mSelected = selection;
	}
	
	public void setValue(String newValue) {
		mValue = newValue;
	}
	
	public void setValues(String [] newValues) {
		mValues = newValues;
	}
	
	public int getId() {
		return mId;
	}
	
	/**
	 * Makes any item a read-only row that shows newValue, and resets the selection to index 0.
	 */
	public void setSingleValue(String newValue) {
		mType = SettingsItemType.SIT_READ_ONLY;
		mValue = newValue;
		mSelected = 0;
	}
	
	/**
	 * Group header: the type, hint and values stay null, and the id is 0 unless given.
	 */
	public SettingsItem(int id, String name) {
		mIsGroup = true;
		mGroupName = name;
		mId = id;
		mCommonSetting = false;
	}
	
	/**
	 * failsafe is stored as the hint, which SettingsAdapter shows as the text when the values
	 * array is null.
	 */
	public SettingsItem(int id, String name, String[] values, int selectedId, String failsafe) {
		mIsGroup = false;
		mGroupName = name;
		mValues = values;
		mSelected = selectedId;
		mHint = failsafe;
		mType = SettingsItemType.SIT_SELECT_FROM_VALUES;
		mId = id;
		mCommonSetting = false;
	}
	
	public SettingsItem(int id, String name, String hint, String value, SettingsItemType type) {
		mIsGroup = false;
		mGroupName = name;
		mHint = hint;
		mType = type;
		mValue = value;
		mId = id;
		mCommonSetting = false;
	}
}
