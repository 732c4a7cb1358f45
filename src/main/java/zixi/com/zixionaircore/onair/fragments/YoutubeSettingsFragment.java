/*
 * A dialog with two modes, fixed in onCreateView by whether setYoutubeChannel supplied an event.
 * With an event it asks to confirm deleting that event. Without one it shows a form for a new
 * event's name and public or unlisted privacy. The save button sends either onGotNewSettings or
 * onTerminateEvent to the owner, back dismisses, and every dismissal reports onDismissed.
 * setEventsHandler must be called before the create-mode view is built and before any save or
 * dismissal, because those paths call get() on the handler.
 */
package zixi.com.zixionaircore.onair.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import zixi.com.zixionaircore.R;

public class YoutubeSettingsFragment extends DialogFragment {
    private static final String TAG = YoutubeSettingsFragment.class.getSimpleName().toString();
    //data
    private EditText mStreamName;
    /**
     * Acts as "yes" in delete mode and "Create" in create mode.
     */
    private TextView mSaveButton;
    private TextView mBackButton;
    private TextView mCaption;
    private RadioButton mPublicRadio;
    private RadioButton mUnlistedRadio;

    private ArrayAdapter<String> mYoutubeData;
    private Handler mUiHandler;
    private WeakReference<IYoutubeSettingsEvents> mEventsHandler;
    /**
     * Null means create mode, non-null means delete mode.
     */
    private YoutubeEventSettings mCurrentEvent;


    public void setEventsHandler(IYoutubeSettingsEvents eventsHandler){
        mEventsHandler = new WeakReference<>(eventsHandler);
    }

    /**
     * Takes effect only if called before onCreateView, where the mode is chosen.
     */
    public void setYoutubeChannel(YoutubeEventSettings current_channel){
        mCurrentEvent = current_channel;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUiHandler = new Handler();
        View root;

        if(mCurrentEvent != null){
            root = inflater.inflate(R.layout.fragment_delete_event, container, false);
            setCancelable(false);

            mBackButton     = (TextView)root.findViewById(R.id.delete_event_no);
            mSaveButton     = (TextView)root.findViewById(R.id.delete_event_yes);
            mCaption        = (TextView)root.findViewById(R.id.delete_event_caption);

            // For an event named "Morning" the caption reads "Delete Event Morning?".
            mCaption.setText("Delete Event " +mCurrentEvent.name + "?");
        }else{
            // The name field and radio buttons are bound only in this branch; the save listener
            // touches them only when mCurrentEvent is null.
            root = inflater.inflate(R.layout.fragment_youtube_settings, container, false);
            setCancelable(false);

            mSaveButton = (TextView)root.findViewById(R.id.ytsettings_save);
            mStreamName = (EditText)root.findViewById(R.id.ytsettings_event_name);
            mPublicRadio = (RadioButton)root.findViewById(R.id.yt_settings_event_public);
            mUnlistedRadio = (RadioButton)root.findViewById(R.id.yt_settings_event_unlisted);
            mBackButton = (TextView)root.findViewById(R.id.ytsettings_back);
            mCaption = (TextView)root.findViewById(R.id.ytsettings_caption);

            mSaveButton.setText("Create");
            // New events default to unlisted; they are public only if the user checks the public
            // button.
            mUnlistedRadio.setChecked(true);
            mStreamName.setEnabled(true);

            // Asks the owner for the existing events as soon as the form opens.
            mEventsHandler.get().onRequestExistingEvents();
        }

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing leads to onDismiss, which notifies the owner.
                dismiss();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at click time, using the same test as in view creation.
                if(mCurrentEvent == null) {
                    YoutubeEventSettings local_settings = new YoutubeEventSettings();
                    int name_len = mStreamName.getText().length();
                    // Length is counted in chars of the raw text, inclusive: 0 or 101 chars show
                    // the toast and nothing is sent, while 1 to 100 are accepted.
                    if (name_len >= 1 && name_len <= 100) {
                        // New events always start inactive.
                        local_settings.isActive = false;
                        local_settings.isPublic = mPublicRadio.isChecked();
                        local_settings.name = new String(mStreamName.getText().toString());

                        // Saving does not close the dialog; the owner decides what happens next.
                        mEventsHandler.get().onGotNewSettings(local_settings);
                    } else {
                        Toast.makeText(getActivity(), "Event name must contain between 1 and 100 chars", Toast.LENGTH_LONG).show();
                    }
                }else{
                    //delete action
                    mEventsHandler.get().onTerminateEvent();
                }
            }
        });

        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        mEventsHandler.get().onDismissed();
    }

    //classes
    public static class YoutubeEventSettings{
        public boolean isPublic;
        public String  name;
        public boolean isActive;
    }

    //interfaces
    public interface IYoutubeSettingsEvents{
        public void onGotNewSettings(YoutubeEventSettings eventSettings);
        public void onDismissed();
        public void onRequestExistingEvents();
        public void onTerminateEvent();
    }
}
