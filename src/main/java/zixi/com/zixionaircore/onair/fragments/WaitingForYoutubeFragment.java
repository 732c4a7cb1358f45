/*
 * Shows a waiting dialog that has no title and cannot be canceled, whose text can be changed from
 * any thread. Each setter posts its view update through a Handler that onCreateView creates, and
 * whether that Handler exists tells the setters whether the views exist yet. Before then,
 * setMessage stores only its main text, which onCreateView applies, while setMessageEx and
 * setMonkey drop their updates. Tapping Back notifies a weakly held listener.
 */
package zixi.com.zixionaircore.onair.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import zixi.com.zixionaircore.R;

/**
 * Represents the Waiting For YouTube Fragment
 */
public class WaitingForYoutubeFragment extends DialogFragment
{
    private WeakReference<IWaitingForYoutubeFragmentEvents> mEventsHandler;
    private TextView mCaption;
    private TextView mMessage;
    private TextView mMessageEx;
    private TextView mBack;
    private TextView mMonkeyMessage;
    private TextView mMonkeyMessage2;

    /**
     * Null until onCreateView. The setters test it to know whether the views exist.
     */
    private Handler mUiHandler;

    /**
     * Only the latest main message is kept here. Secondary text passed before the view exists is
     * lost.
     */
    private String mTempString;

    /**
     * Dropped if called before onCreateView.
     */
    public void setMessageEx(final String text)
    {
        if (mUiHandler != null)
        {
            mUiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mMessageEx.setText(text);
                }
            });
        }
    }

    /**
     * Shows both extra message views. It is dropped if called before onCreateView.
     */
    public void setMonkey()
    {
        if (mUiHandler != null)
        {
            mUiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mMonkeyMessage.setVisibility(View.VISIBLE);
                    mMonkeyMessage2.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public interface IWaitingForYoutubeFragmentEvents
    {
        /**
         * Called when the Back text is tapped. The dialog does not dismiss itself.
         */
        void onUserCanceled();
    }

    /**
     * Default Waiting For YouTube Fragment Constructor
     */
    public WaitingForYoutubeFragment()
    {
    }

    /**
     * Set the events handler
     *
     * @param events the handler notified when the user cancels
     */
    public void setEventsHandler(final IWaitingForYoutubeFragmentEvents events)
    {
        mEventsHandler = new WeakReference<>(events);
    }

    public void setMessage(final String msg)
    {
        setMessage(msg, null);
    }

    /**
     * A null msgEx leaves the secondary text as it was.
     */
    public void setMessage(final String msg, final String msgEx)
    {
        if (mUiHandler != null)
        {
            mUiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mMessage.setText(msg);

                    if (msgEx != null)
                    {
                        mMessageEx.setText(msgEx);
                    }
                }
            });
        }
        else
        {
            // Each earlier pending message is overwritten.
            mTempString = msg;
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Bound to the thread running onCreateView. Runnables posted to it run on that thread only
        // after this method returns, when the views below are already assigned.
        mUiHandler = new Handler();
        // getDialog() is non-null only when the fragment is shown as a dialog. The feature must be
        // requested before the content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View root = inflater.inflate(R.layout.fragment_waiting_youtube, container, false);
        setCancelable(false);

        mCaption = (TextView) root.findViewById(R.id.waiting_youtube_caption);
        mMessage = (TextView) root.findViewById(R.id.waiting_youtube_message);
        mMessageEx = (TextView) root.findViewById(R.id.waiting_youtube_ex);
        mBack = (TextView) root.findViewById(R.id.waiting_youtube_back);
        mMonkeyMessage = (TextView) root.findViewById(R.id.waiting_youtube_monkey);
        mMonkeyMessage2 = (TextView) root.findViewById(R.id.waiting_youtube_monkey2);

        mBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mEventsHandler != null && mEventsHandler.get() != null)
                {
                    mEventsHandler.get().onUserCanceled();
                }
            }
        });

        // Applies the message set before the view existed.
        if (mTempString != null)
        {
            mMessage.setText(mTempString);
        }

        return root;
    }
}
