package zixi.com.youtubeonair;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import zixi.com.stubs.StandIns;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does: stand-ins up, a back and a front camera, saved settings. */
public class AppHarness {

    public interface Condition {
        boolean holds();
    }

    /** Call first in every test that launches the app. */
    public static void prepare() throws IOException {
        StandIns.start();
        ExitTrap.install();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ZixiOnAirSharedPrefPointTwo", 0);
    }

    /** What a previous session saved: past the first run, the camera's second quality, protocol 0 Zixi / 1 RTMP. */
    public static void saveSettings(int protocol) {
        prefs().edit()
                .putString("BX_ZixiOnAirFirstPointTwo", "1")
                .putBoolean("BX_ZixiOnAirSecondPointTwo", true)
                .putInt("BX_QualityPointTwoString", 1)
                .putInt("BX_SelectedOutputProtocolPointTwo", protocol)
                .commit();
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Closes the app as the user leaving does, and waits until its recording (if any) has ended. */
    public static void close(ActivityController<MainActivity> controller) throws InterruptedException {
        final MainActivity activity = controller.get();
        controller.pause().stop().destroy();
        waitFor("recording to end", () -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where the app's threads post) until the condition holds, for 15 s at most. */
    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The GL thread's part, which the host has no surface for: the live view's surface is created. */
    public static GLSurfaceView.Renderer showPreview(MainActivity activity) throws Exception {
        Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        GLSurfaceView.Renderer preview = (GLSurfaceView.Renderer) renderer.get(activity.findViewById(zixi.com.zixionaircore.R.id.live_camera_view));
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 640, 360);
        return preview;
    }

    /**
     * The device's media hardware: an AVC encoder whose output format carries SPS/PPS, an AAC
     * encoder, and a microphone giving silence in real time.
     */
    public static void addEncoders() {
        addEncoder("stub.avc", MediaFormat.createVideoFormat("video/avc", 1280, 720));
        addEncoder("stub.aac", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    private static void addEncoder(String name, MediaFormat format) {
        final boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        if (video)
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat outputFormat, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                if (video) {
                    outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42}));
                    outputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce}));
                }
            }
        }));
    }

    /** Answers the account picker the app opened with a Google account the device holds. */
    public static void signIn(final MainActivity activity, final String account) throws InterruptedException {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(account, "com.google"));
        final ShadowActivity sa = shadowOf(activity);
        waitFor("account picker", () -> sa.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = sa.getNextStartedActivityForResult();
        sa.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        waitFor("sign-in", () -> account.equals(activity.getAuthedUser()));
    }

    /**
     * For a signed-in account without upcoming events: the shutter asks for an event, a new one is
     * named and created, and the share chooser then offered is left with Back, which goes on to
     * connect. Returns the shared watch URL.
     */
    public static String createEvent(MainActivity activity, String name) throws InterruptedException {
        activity.findViewById(zixi.com.zixionaircore.R.id.live_toggle_connection).performClick();
        final View[] dialog = new View[1];
        waitFor("new event dialog", () -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag("settings");
            dialog[0] = f == null ? null : f.getView();
            return dialog[0] != null && dialog[0].findViewById(zixi.com.zixionaircore.R.id.ytsettings_event_name) != null;
        });
        ((EditText) dialog[0].findViewById(zixi.com.zixionaircore.R.id.ytsettings_event_name)).setText(name);
        dialog[0].findViewById(zixi.com.zixionaircore.R.id.ytsettings_save).performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor("share chooser", () -> shadow.peekNextStartedActivityForResult() != null);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The position of the settings row with this name, or -1. */
    public static int settingsRow(ListView list, String name) {
        return row(list, zixi.com.zixionaircore.R.id.list_item_item_key, name);
    }

    /** The position of the first row whose text view with that id shows this text, or -1. */
    public static int row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            TextView view = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
            if (view != null && text.contentEquals(view.getText()))
                return i;
        }
        return -1;
    }

    /** The value column of the settings row with this name, as the list shows it. */
    public static String settingValue(ListView list, String name) {
        View row = list.getAdapter().getView(settingsRow(list, name), null, list);
        return ((TextView) row.findViewById(zixi.com.zixionaircore.R.id.list_item_item_value)).getText().toString();
    }

    /** The YouTube Data API as the account's owner (on the YouTube site, say), at the stand-in. */
    public static YouTube youtube(String account) throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        String token = GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), account, "oauth2:youtube");
        return new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setApplicationName("site").setRootUrl(System.getProperty("onair.youtube.root")).build();
    }

    /** An upcoming event in that format ("480p") made on the site: a stream bound to a broadcast; returns the broadcast id. */
    public static String seedEvent(String account, String title, String format) throws Exception {
        YouTube youtube = youtube(account);
        LiveStream stream = youtube.liveStreams().insert("snippet,cdn", new LiveStream()
                .setSnippet(new LiveStreamSnippet().setTitle(title))
                .setCdn(new CdnSettings().setFormat(format).setIngestionType("rtmp"))).execute();
        LiveBroadcast broadcast = youtube.liveBroadcasts().insert("snippet",
                new LiveBroadcast().setSnippet(new LiveBroadcastSnippet().setTitle(title))).execute();
        youtube.liveBroadcasts().bind(broadcast.getId(), "id").setStreamId(stream.getId()).execute();
        return broadcast.getId();
    }
}
