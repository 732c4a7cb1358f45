/*
 * Shows a splash dialog that has no title and cannot be canceled, with an HTML description whose
 * links can be tapped. When setYTMode was called before the view is built, it shows a second
 * title, a different title and icon, and a replacement text. The close button only notifies the
 * ISplashEvents listener, which is held weakly, and the learn-more button opens the vendor website
 * through an ACTION_VIEW intent.
 */
package zixi.com.zixionaircore.onair.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import zixi.com.zixionaircore.R;

/**
 * Represents the Splash Fragment
 */
public class SplashFragment extends DialogFragment
{
    /**
     * A weak reference, so this dialog does not keep the listener alive. Close taps do nothing
     * while it is unset or already collected.
     */
    private WeakReference<ISplashEvents> mEventsHandler;

    private ImageView mClose;
    private ImageView mLearnMore;

    /**
     * Read only in onCreateView.
     */
    private boolean mYTMode = false;

    /**
     * Default Splash Fragment Constructor
     */
    public SplashFragment()
    {
    }

    /**
     * Set the events handler
     *
     * @param events the handler notified when the splash is closed
     */
    public void setEventsHandler(final ISplashEvents events)
    {
       mEventsHandler = new WeakReference<>(events);
    }

    /**
     * Takes effect only if called before the view is created, and it cannot be turned off.
     */
    public void setYTMode()
    {
        mYTMode = true;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final Dialog ret = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, and creating the
        // dialog here comes before that.
        ret.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return ret;
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_splash, container, false);

        final TextView text = (TextView) root.findViewById(R.id.splash_text);
        final ImageView bigIcon = (ImageView) root.findViewById(R.id.splash_mega_icon);
        // Back presses and outside touches do not close the dialog. The close button only notifies
        // the listener, so dismissing it is left to the listener.
        setCancelable(false);

        // Default description. Its anchors become tappable through the movement method set below.
        String html = "<html>Zixi-OnAir provides the entry point to the Zixi Broadcaster platform.<br>" +
        "The app is getting the input from the devices's camera, encodes<br>" +
        "and encapsulates the video and audio and prepares them for " +
        "transmission in high quality over standard internet " +
        "connections using Zixi's transmission protocols.<br>" +
        "It is uniquely designed to deliver the quality and reliability that enables " +
        "live contribution from the device to Zixi's Broadcaster server.<br>" +
        "For further information please go to: <a href=http://www.onair-vendor.example>www.onair-vendor.example</a>" +
        "or email to: <a href=mailto:support@onair-vendor.example>support@onair-vendor.example</a></html>";

        // The alternate mode replaces the default text entirely rather than adding to it.
        if (mYTMode)
        {
            final TextView secondTitle = (TextView) root.findViewById(R.id.splash_main_second_title);
            secondTitle.setVisibility(View.VISIBLE);
            final TextView tv = (TextView) root.findViewById(R.id.splash_main_title);
            tv.setText("Zixi Live");
            bigIcon.setImageResource(R.mipmap.yt_launcher);

            html = "<html>This app sends a live stream to YouTube.<br><br>Features:<br><br>" +
            "- Zixi transport for high quality, low latency streaming<br>" +
            "- Bonding of Wi-Fi and LTE on supported devices<br>";

            html += "- Select encoding quality and framerate<br>" +
            "- Create a new live event, or choose an existing one<br>" +
            "- Supports external camera over USB with OTG cable<br><br>"+
            "To use this app, live streaming must be enabled on your YouTube account.<br>";

            html += "Sign in to YouTube from your laptop or desktop, and enable live streaming under" +
            " 'My Channel' -> 'Video Manager' -> 'Live Streaming'.</html>";
        }

        //This makes links clickable
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setLinksClickable(true);
        // Html.fromHtml turns the br tags into line breaks and the anchors into link spans.
        text.setText(Html.fromHtml(html));
        text.setLinksClickable(true);
        mClose = (ImageView) root.findViewById(R.id.splash_close_button);
        mLearnMore = (ImageView) root.findViewById(R.id.splash_learn_more_button);

        // Does not dismiss the dialog itself. The listener decides what closing means.
        mClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (mEventsHandler != null && mEventsHandler.get() != null)
                {
                    mEventsHandler.get().onClose();
                }
            }
        });

        // Hands the URL to whichever app handles ACTION_VIEW. startActivity throws
        // ActivityNotFoundException if no app can handle it.
        mLearnMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String url = "http://www.onair-vendor.example";
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        return root;
    }

    /**
     * Splash Fragment Events Handling
     */
    public interface ISplashEvents
    {
        /**
         * Called when the close button is tapped.
         */
        void onClose();
    }
}
