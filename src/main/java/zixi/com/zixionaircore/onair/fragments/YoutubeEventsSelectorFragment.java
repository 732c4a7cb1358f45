/*
 * A dialog that lists the user's YouTube live events and lets them pick one, create a new one, or
 * go back. It talks to its owner only through the weak-referenced
 * IYoutubeEventsSelectorFragmentEvents callbacks. The existing events are requested at most once,
 * from setEventHandler or onCreateView. The owner answers through onGotYoutubeLiveEvents, which
 * fills the list on the UI thread and enables "new", or calls onNewEvent straight away when there
 * are no events. Item clicks report either a selection or a resolution mismatch, and both back and
 * dismissal report onCloseEventsSelector with whether a selection was made.
 */
package zixi.com.zixionaircore.onair.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import zixi.com.zixionaircore.R;
import zixi.com.zixionaircore.onair.YouTubeHandler;
import zixi.com.zixionaircore.onair.adapters.YoutubeEventAdapter;

public class YoutubeEventsSelectorFragment extends DialogFragment {
    private static final String TAG = YoutubeEventsSelectorFragment.class.getSimpleName().toString();

    /**
     * The events last delivered; list positions index into this list, because the adapter is
     * filled from the same list in replaceAll.
     */
    private ArrayList<YouTubeHandler.YoutubeEvent> mYoutubeEvents;
    private ListView mEventsList;
    private ProgressBar  mProgress;
    private YoutubeEventAdapter  mListAdapter;

    private TextView      mNewText;
    private TextView      mBackText;
    /**
     * Held weakly so the dialog does not keep its owner alive; get() returns null once the owner
     * has been collected.
     */
    private WeakReference<IYoutubeEventsSelectorFragmentEvents> mEventsHandler;
    /**
     * Reset to false in each onCreateView and set true only after a supported-resolution event is
     * passed to onEventSelected; reported on close.
     */
    private boolean       mUserSelected;

    /**
     * Guards onRequestExistingEvents so it is sent at most once per instance, whichever of
     * setEventHandler or onCreateView gets there first.
     */
    private boolean mSentEventsRequest = false;

    /**
     * Callers may invoke this from a background thread, so view changes are posted through
     * runOnUiThread, which needs the fragment attached for getActivity(). A null or empty list
     * skips the UI and asks the owner to create a new event.
     */
    public void onGotYoutubeLiveEvents(ArrayList<YouTubeHandler.YoutubeEvent> currentYoutubeEvents) {

        mYoutubeEvents = currentYoutubeEvents;
        if((mYoutubeEvents != null) && (mYoutubeEvents.size() > 0)) {

            Log.e(TAG, "Got " + mYoutubeEvents.size() + " events" );
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.replaceAll(mYoutubeEvents);
                    // Invalidating rather than notifying a change makes the ListView rebuild all
                    // rows from the replaced data.
                    mListAdapter.notifyDataSetInvalidated();

                    mProgress.setVisibility(View.INVISIBLE);
                    // Switches "new" from the greyed 0x80000000 set in onCreateView to opaque
                    // 0xFF008FFF and enables its click.
                    mNewText.setTextColor(0xFF008FFF);
                    mNewText.setClickable(true);
                    mNewText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mEventsHandler != null && mEventsHandler.get() != null) {
                                mEventsHandler.get().onNewEvent();
                            }
                        }
                    });
                }});
        }else{
            //user has no events, create new one for him
            mEventsHandler.get().onNewEvent();
        }
    }

    /**
     * Stores the owner and, on the first call, asks it for the existing events.
     */
    public void setEventHandler(IYoutubeEventsSelectorFragmentEvents events_handler) {
        mEventsHandler = new WeakReference<>(events_handler);
        if(!mSentEventsRequest) {
            mEventsHandler.get().onRequestExistingEvents();
            mSentEventsRequest = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mEventsHandler != null && mEventsHandler.get() != null){
            mEventsHandler.get().onCloseEventsSelector(mUserSelected);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_youtube_event_selector, container, false);
        // Not cancelable, so back and outside touches do not close it; closing goes through the
        // owner.
        setCancelable(false);

        mUserSelected = false;

        mProgress       = (ProgressBar)root.findViewById(R.id.youtube_events_loading);
        mEventsList     = (ListView)root.findViewById(R.id.youtube_events_list);
        mBackText       = (TextView)root.findViewById(R.id.youtube_events_back);
        mNewText        = (TextView)root.findViewById(R.id.youtube_events_new);

        // Starts empty; rows appear only after onGotYoutubeLiveEvents.
        mListAdapter = new YoutubeEventAdapter(getActivity());
        mEventsList.setAdapter(mListAdapter);

        // Sends the request here only if an owner is already set and nothing was sent; the flag
        // prevents a second request.
        if(!mSentEventsRequest) {
            if (mEventsHandler != null && mEventsHandler.get() != null) {
                mSentEventsRequest = true;
                mEventsHandler.get().onRequestExistingEvents();
            }
        }

        // Back only reports the close to the owner; it does not call dismiss() itself.
        mBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEventsHandler != null && mEventsHandler.get() != null) {
                    mEventsHandler.get().onCloseEventsSelector(mUserSelected);
                }
            }
        });

        // "new" stays greyed out and disabled until the events list arrives
        mNewText.setTextColor(0x80000000);
        mNewText.setClickable(false);
        mNewText.setOnClickListener(null);

        mEventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check ignores positions past the loaded list, e.g. position 3 with 3
                // events does nothing.
                if(mYoutubeEvents != null && mYoutubeEvents.size() > position) {
                   YouTubeHandler.YoutubeEvent selected = mYoutubeEvents.get(position);
                    // Events whose resolution is unsupported are not selected; their format goes
                    // to onEventResolutionMismatch and mUserSelected stays false.
                    if(selected.isResulotionSupported) {
                        if (mEventsHandler != null && mEventsHandler.get() != null) {
                            mEventsHandler.get().onEventSelected(selected);
                            mUserSelected = true;
                        }
                    }else{
                        mEventsHandler.get().onEventResolutionMismatch(selected.format);
                    }
                }
            }
        });

        return root;
    }


    public interface IYoutubeEventsSelectorFragmentEvents{
        public void onNewEvent();
        public void onRequestExistingEvents();
        public void onCloseEventsSelector(boolean userSelected);
        public void onEventSelected(YouTubeHandler.YoutubeEvent selected);
        public void onEventResolutionMismatch(int format);
    }
}
