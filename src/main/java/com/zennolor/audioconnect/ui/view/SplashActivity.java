/*
 * Launch screen that plays a bundled video on a SurfaceView and, once the video ends or cannot be
 * prepared, hands off to StartupViewManager.showNextViewOnAppLaunch. Before that, onCreate does
 * startup work in order: removing the fail safe, retrying the EULA upload, checking for a deep
 * link, and handling a firmware-push launch or a pending intent. It then copies notification
 * extras into TroubleInfoManager and updates notification-permission flags in DataStore. A deep
 * link hands off at once and returns early, skipping the later steps. The video size read in
 * surfaceCreated is reused in onWindowFocusChanged to size the frame. The activity owns the
 * MediaPlayer, which surfaceDestroyed or showNextView releases.
 */
package com.zennolor.audioconnect.ui.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zennolor.audioconnect.MyApplication;
import com.zennolor.audioconnect.R;
import com.zennolor.audioconnect.data.DataStore;
import com.zennolor.audioconnect.manager.DataUploadManager;
import com.zennolor.audioconnect.manager.DeviceManager;
import com.zennolor.audioconnect.manager.TroubleInfoManager;
import com.zennolor.audioconnect.ui.manager.BaseActivity;
import com.zennolor.audioconnect.ui.manager.StartupViewManager;
import com.zennolor.audioconnect.ui.manager.ViewState;
import com.zennolor.audioconnect.util.MyLogger;

import java.io.IOException;

public class SplashActivity extends BaseActivity {


    private SurfaceView video_splash;
    private SurfaceHolder mHolder;
    private MediaPlayer mMediaPlayer;
    private FrameLayout placeholder;
    private MyApplication myApp;
    /**
     * Video height and width are filled in by surfaceCreated once the player is prepared, and stay
     * 0 until then.
     */
    private int VideoHigth;
    private int VideoWidth;
    /**
     * Width of the splash view, read when the window gains focus.
     */
    private int ViewWidth;
    /**
     * Playback starts only when the surface exists, so the player is created in surfaceCreated
     * rather than in onCreate.
     */
    private final android.view.SurfaceHolder.Callback mCallback
            = new android.view.SurfaceHolder.Callback() {


        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            // The video is addressed as an android.resource URI using its resource id under this
            // package.
            final String path = "android.resource://" + getPackageName() + "/" + R.raw.splash_video;
            try {
                // MediaPlayerのインスタンス生成
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(SplashActivity.this, Uri.parse(path));
                try {
                    // Preparation is synchronous; if it fails, the next screen is shown at once
                    // and the method returns without playing.
                    mMediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    showNextView();
                    return;
                }

                // Kept for onWindowFocusChanged, which scales the frame height from them.
                VideoHigth = mMediaPlayer.getVideoHeight();
                VideoWidth = mMediaPlayer.getVideoWidth();

                mMediaPlayer.setDisplay(holder);
                // The placeholder stays over the surface for 150 ms after the display is attached,
                // then is hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        placeholder.setVisibility(View.GONE);
                    }
                }, 150);

                mMediaPlayer.start();

                // After the video completes, the player is released and the next screen is chosen.
                // Apart from the deep-link branch in onCreate and a video that cannot be read, this
                // is the only hand-off from this screen.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        showNextView();
                    }
                });
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final IllegalStateException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
                showNextView();
            }
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // The null check covers a player already released by showNextView.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder,
                                   final int format, final int width, final int height) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onCreate:");
        // The fail safe is removed before super.onCreate runs.
        MyLogger.getInstance().debugLog(10, "SplashActivity onCreate: tried to remove fail safe.");
        StartupViewManager startupViewManager = new StartupViewManager();
        startupViewManager.removeFailSafe();

        myApp = (MyApplication) MyApplication.getAppContext();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        //Videoviewのリソースを指定
        video_splash = findViewById(R.id.video_splash);
        // SurfaceHolderにCallbackを設定
        mHolder = video_splash.getHolder();
        // Registering the callback here starts playback once the surface is created.
        mHolder.addCallback(mCallback);
        placeholder = findViewById(R.id.placeholder);
        // Retry the EULA agreement data upload
        DataUploadManager dataUploadManager = new DataUploadManager(this);
        // The EULA agreement upload is retried on every launch of this screen.
        dataUploadManager.retryStartEulaAgreeDataUpload();
        // Determine deep link
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only an ACTION_VIEW intent can be a deep link; one with another scheme skips the push
        // and pending-intent branch below but still runs the rest of onCreate.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            String scheme = intent.getScheme();
            if (scheme != null && !scheme.isEmpty() && isReceivedDataDeepLink(scheme)) {
                MyLogger.getInstance().debugLog(10, "SplashActivity onCreate: this app was activate by DeepLink.");
                StartupViewManager startupView = new StartupViewManager();
                // On a matching scheme the next screen is shown and onCreate returns before the
                // extras, lifecycle clearing and permission checks.
                startupView.showNextViewOnAppLaunch(this);
                return;
            }
        } else {
            MyLogger.getInstance().debugLog(10, "SplashActivity onCreate: not DeepLink.");
            // The extra is read as a string and parsed, so only a value equal to "true", ignoring
            // case, counts; null or any other text is false.
            if (Boolean.parseBoolean(getIntent().getStringExtra("LaunchByFwPush"))) {
                    MyLogger.getInstance().debugLog(10, "SplashActivity onCreate: Launch by Firmware Promote Push");
                    DataStore dataStore = new DataStore(myApp);
                    // The view state is set to launching before any promote notification is
                    // cleared.
                    dataStore.setViewState(ViewState.ViewStateEnum.STATE_LAUNCHING);
                    // Delete Promote notification
                    if (DeviceManager.getInstance().isExistDeviceMmi()) {
                        MyLogger.getInstance().debugLog(10, "SplashActivity onCreate: launch by Firmware push, and Exist DeviceMmi");
                        DeviceManager.getInstance().getDeviceMmi().clearFwUpdatePromote();
                    }
                } else {
                    // A pending intent recorded by the lifecycle handler is started asynchronously
                    // from here.
                    Intent triedToMoveIntent = myApp.getMyLifecycleHandler().getTriedToMoveIntent();
                    if (triedToMoveIntent != null) {
                        MyLogger.getInstance().debugLog(10, "SplashActivity onCreate: " + triedToMoveIntent.getComponent() + "was launched, because this activity was not launched in this app was background.");
                        myApp.getMyLifecycleHandler().startActivityOnAsync(triedToMoveIntent, this);
                    }
                }
            }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            TroubleInfoManager troubleInfoManager = TroubleInfoManager.getInstance();
            // A confirm-solved flag takes precedence over any content or info URL.
            if (bundle.getBoolean("boot_confirm_solved")) {
                troubleInfoManager.setBootType(TroubleInfoManager.BootType.CONFIRM_SOLVED);
            } else {
                String troubleInfoUrl = bundle.getString("contentPath");
                String informationUrl = bundle.getString("infoUrl");
                String appReview = bundle.getString("appReview", "false");
                // A trouble content path wins over an info URL; the review flag is true only when
                // appReview is exactly "true", defaulting to "false".
                if (troubleInfoUrl != null && !troubleInfoUrl.isEmpty()) {
                    troubleInfoManager.setBootType(TroubleInfoManager.BootType.TROUBLE_SELECT);
                    troubleInfoManager.setContentPath(troubleInfoUrl);
                    troubleInfoManager.setReviewFAQFlag(appReview.equals("true"));
                } else if (informationUrl != null && !informationUrl.isEmpty()) {
                    troubleInfoManager.setBootType(TroubleInfoManager.BootType.NOTICE);
                    // The notification content is set to the url value
                    troubleInfoManager.setContentPath(informationUrl);
                } else {
                    // With neither URL, the content path is cleared and the boot type is left as
                    // it was.
                    troubleInfoManager.setContentPath("");
                }
            }
        }
        // The lifecycle handler state is cleared after its pending intent has been read above.
        myApp.getMyLifecycleHandler().clearMyLifecycleHandlerState();// Clear the lifecycle handler state

        // Data saving when checking notification permissions.
        DataStore dataStore = new DataStore(myApp);
        // Notification permission initial check
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            // Permission OK?
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // When permission is granted, both shown flags are set true, each written only if
                // still false.
                if (!dataStore.isNotificationPermissionFirstShowed()) {
                    dataStore.setNotificationPermissionFirstShowed(true);
                }

                if (!dataStore.isNotificationPermissionShowed()) {
                    dataStore.setNotificationPermissionShowed(true);
                }
            } else {
                // When permission is denied, the shown flag is reset to false in two cases: the
                // first-shown flag is false and no rationale is due, or a rationale is due while
                // the flag is true. For example, a denial with no first-shown record and no
                // rationale gives false.
                if (!dataStore.isNotificationPermissionFirstShowed()) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                        dataStore.setNotificationPermissionShowed(false);
                    }
                }
                if ((shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) && (dataStore.isNotificationPermissionShowed())) {
                    dataStore.setNotificationPermissionShowed(false);
                }
            }

        }
    }

    @Override
    public void onStart() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStart:");
        super.onStart();

    }


    @Override
    public void onResume() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onResume:");
        super.onResume();
        final String path = "android.resource://" + getPackageName() + "/2131623943";

    }

    @Override
    public void onPause() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onPause:");
        super.onPause();
    }

    @Override
    public void onStop() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onStop:");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MyLogger.getInstance().debugLog(10, getClass().getSimpleName() + " onDestroy:");
        super.onDestroy();
    }

    /**
     * Returns true if received data is deep linked
     *
     * @param scheme Scheme to determine deep link reception
     * @return True if it is a deep link for an application
     */
    private boolean isReceivedDataDeepLink(String scheme) {
        // An exact, case-sensitive match; calling equals on the literal keeps a null scheme false.
        return "panasonic.audioconnect".equals(scheme);
    }

    /**
     * Releases the player, whether its video ended or could not be read, and chooses the next screen.
     */
    private void showNextView() {
        // Releases the player only if it still exists, so a call after surfaceDestroyed is
        // harmless.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        StartupViewManager startupViewManager = new StartupViewManager();
        // Here the push flag is read from the string extra with the same parse as in onCreate.
        startupViewManager.SetLaunchByFwPushFlag(Boolean.parseBoolean(getIntent().getStringExtra("LaunchByFwPush")));
        startupViewManager.showNextViewOnAppLaunch(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Recomputed each time the window gains focus, using the latest view width.
        if (hasFocus) {
            FrameLayout ov = findViewById(R.id.view_splash);
            ViewWidth = ov.getWidth();
            FrameLayout fl = findViewById(R.id.no_clip_splash_frame);
            // Turning off clipping lets the resized video frame draw past its parent's bounds and
            // padding.
            fl.setClipChildren(false);
            fl.setClipToPadding(false);
            // Keep the video's aspect ratio at the view width
            double scale = (double) ViewWidth / (double) VideoWidth;
            double hight = (VideoHigth) * scale;
            ViewGroup.MarginLayoutParams vga = (ViewGroup.MarginLayoutParams) fl.getLayoutParams();
            vga.width = ViewWidth;
            vga.height = (int) hight;
            fl.setLayoutParams(vga);
        }

    }
}
