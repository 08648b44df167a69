package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The main class for the Garlador SDK.
 */
public class Garlador {
    /**
     * Only the constructor reads this flag. The constructor runs at most once per process, since
     * instance is never cleared in this class, so a reset requested after start stays pending for
     * this process.
     */
    private static boolean resetIdentityPending = false;
    private final Context appContext;
    private final ShareController shareController;

    private final RecordingController recordingController;
    private final CoreClient coreClient;

    private final EventSink eventSink;
    private final SessionStore sessionStore;
    private final CaptureSession captureSession;
    private final ReferralCodeParser referralCodeParser;

    private final LifecycleHub lifecycleHub;

    /**
     * Volatile so that the double-checked read in start and getInstance sees a fully constructed
     * instance.
     */
    private static volatile Garlador instance;

    @SuppressWarnings("FieldCanBeLocal")
    private final Object lock = new Object();
    private ReferralCode pendingReferralCode;

    /**
     * Constructs a new Garlador instance.
     *
     * @param context {@link Context}, usually the Application. Application Context will be extracted from the provided context.
     * @param appKey A string that uniquely identifies your app.
     * @param config A GarladorConfig (can be constructed from new GarladorConfig()).
     */
    Garlador(Context context, String appKey, GarladorConfig config) {
        // Runs first. Any step below may throw, and start logs such failures through Diagnostics.
        Diagnostics.setPackageName(context.getPackageName());
        Diagnostics.init();

        ApiCredentials credentials = ApiCredentials.fromKey(appKey);

        // Keeps the application context rather than the given one, so the SDK does not hold on to
        // an Activity.
        appContext = context.getApplicationContext();
        final ServiceLocator serviceLocator = ServiceLocator.create(appContext);

        SharedPreferences prefs = serviceLocator.getPreferences();

        referralCodeParser = serviceLocator.getReferralCodeParser();

        IdentityStore identityStore = new IdentityStore(context);
        // Must happen before createCoreClient, which receives this identity store.
        if (resetIdentityPending) {
            identityStore.reset();
            resetIdentityPending = false;
        }

        // Falls back to an offset of 0 when no offset has been stored.
        ClockOffset.apply(prefs.getLong("garlador-local-time-offset", 0));

        String hostName = appContext.getPackageName();
        String version = "NA";
        // If the lookup fails, version stays "NA". Otherwise it is whatever versionName holds,
        // which may itself be null.
        try {
             version = appContext.getPackageManager().getPackageInfo(hostName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        coreClient = serviceLocator.createCoreClient(
            credentials.getKey(),
            credentials.getSecret(),
            identityStore,
            "https://api.sdk.example",
            hostName,
            version,
            config.getWrapperName(),
            config.getWrapperVersion());

        eventSink = new EventSink(
            credentials.getAppId(),
            referralCodeParser,
            prefs,
            config.getEventListener());

        // The core client and the event sink reference each other, so this wiring has to follow
        // creation of both.
        coreClient.setEventSink(eventSink);
        Diagnostics.register(coreClient);

        // Keep this order. The capture session is taken before initialize(); the recording and
        // share controllers are taken after it.
        captureSession = serviceLocator.getCaptureSession();
        serviceLocator.initialize();

        recordingController = serviceLocator.getRecordingController();
        shareController = serviceLocator.getShareController();

        // The callback uses shareController and captureSession, which are assigned above. Creating
        // the hub earlier could let a callback see them null.
        lifecycleHub = new LifecycleHub(appContext, new LifecycleHub.Callback() {
            @Override
            public void onLifecycleEvent() {
                shareController.handleLifecycleEvent();
                shareController.updateShareState();
                captureSession.handleLifecycleEvent();
            }
        });

        coreClient.setLifecycleHub(lifecycleHub);

        sessionStore = serviceLocator.getSessionStore(appContext);

        ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker(sessionStore);
        ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleTracker);
        // Registered callbacks only see future events. If start was called from an Activity, that
        // Activity is already created, started and resumed, so those three events are replayed in
        // order with no saved state.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            lifecycleTracker.onActivityCreated(activity, null);
            lifecycleTracker.onActivityStarted(activity);
            lifecycleTracker.onActivityResumed(activity);
        }

        String appVersion = getAppVersion(context);
        // A failed lookup yields null, and the registry is then left unchanged.
        if (appVersion != null) WrapperRegistry.setAppVersion(appVersion);

        // Only from API 22 (LOLLIPOP_MR1) is a receiver registered. Below that,
        // ShareSelectedReceiver never sees share selections.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            ShareSelectedReceiver receiver = new ShareSelectedReceiver(shareController);
            appContext
                .registerReceiver(receiver, new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        }

        // The listener from config is also handed to EventSink above; here it goes into the holder
        // that setShareListener later replaces.
        serviceLocator.getEventListenerHolder()
            .setListener(config.getEventListener());
    }

    /**
     * Called only by the thread that constructed the instance, after it is published and outside
     * the class lock. It fires one lifecycle event immediately, then queues file cleanup on
     * coreClient and shareController.
     */
    private void startBackgroundWork() {
        lifecycleHub.onLifecycleEvent();
        coreClient.submit(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteOld(FileUtils.getRecordingsDir(appContext));
            }
        });

        shareController.submit(new Runnable() {
            @Override
            public void run() {
                // Cache directories are created here only when recording is disabled.
                if (!recordingController.isEnabled()) {
                    FileUtils.ensureCacheDirs(appContext.getApplicationContext());
                }

                FileUtils.deleteOld(FileUtils.getSharesDir(appContext));
            }
        });
    }

    /**
     * Returns null if the package lookup fails; it logs a warning but never throws.
     */
    private String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String version = null;
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w("Garlador", "Could not retrieve host application version: %s",
                    ex);
        }


        return version;
    }

    /**
     * The entry point to Garlador SDK features.
     *
     * @param context {@link Context}, Application Context will be extracted from the provided context
     * @param appKey A string that uniquely identifies your app.
     * @return The Garlador instance
     */
    public static Garlador start(Context context, String appKey) {
        return start(context, appKey, new GarladorConfig());
    }

    /**
     * The entry point to Garlador SDK features.
     *
     * @param context {@link Context}, Application Context will be extracted from the provided context
     * @param appKey A string that uniquely identifies your app.
     * @param eventsReceivedListener Will be notified about sent and received shares and link clicks.
     * @return The Garlador instance
     *
     * @deprecated Use {@link EventListener} instead
     */
    @Deprecated
    public static Garlador start(
            Context context,
            String appKey,
            final OnEventsReceivedListener eventsReceivedListener) {
        return start(context, appKey, eventsReceivedListener, null, null);
    }

    /**
     * The entry point to Garlador SDK features.
     *
     * @param context {@link Context}, Application Context will be extracted from the provided context
     * @param appKey A string that uniquely identifies your app.
     * @param eventsReceivedListener Will be notified about sent and received shares and link clicks.
     * @param wrapperName The name of your wrapper
     * @param wrapperVersion The version string of your wrapper
     * @return The Garlador instance
     *
     * @deprecated Use {@link EventListener} instead
     */
    @Deprecated
    public static Garlador start(
            Context context,
            String appKey,
            final OnEventsReceivedListener eventsReceivedListener,
            String wrapperName,
            String wrapperVersion) {

        GarladorConfig config = new GarladorConfig();

        // The wrapper is recorded only when both values are non-null. Otherwise the config keeps
        // its nulls.
        if (wrapperName != null && wrapperVersion != null) {
            config.wrapper(wrapperName, wrapperVersion);
        }

        if (eventsReceivedListener != null) {
            // Static and never reset in the shown code. Once any legacy listener is passed, it
            // stays true for the process.
            EventSink.hasListener = true;

            // Adapts each new-style event to the deprecated listener. Every callback delivers a
            // single-element list.
            config.eventListener(new EventListener() {
                @Override
                public void linkClicked(LinkClickedEvent event) {
                    Event garladorEvent = new Event(EventType.LINK_CLICKED,
                            false,
                            new Event.ReferralLink(event.getUrl().getPath() + "", event.getReferralCode()
                            ));
                    List<Event> events = Collections.singletonList(garladorEvent);
                    eventsReceivedListener.onEventsReceived(events);
                }

                @Override
                public void receivedShareOpened(ReceivedShareOpenedEvent event) {
                    Share share = event.getShare();
                    String shareUrl = null;
                    ReferralCode referralCode = null;
                    // When the share is null, shareUrl stays null, so the link URL becomes "null"
                    // and the referral code is null.
                    if (share != null) {
                        shareUrl = share.getUrl().getPath();
                        referralCode = share.getReferralCode();
                    }
                    Event garladorEvent = new Event(EventType.RECEIVED_SHARE_OPENED,
                            event.isFirstSession(),
                            new Event.ReferralLink("" + shareUrl, referralCode)
                    );
                    garladorEvent.setShare(share);
                    garladorEvent.setCreatedAt(event.getCreatedAt());
                    // Stored in the event data under "senderUserId"; the sent-share branch uses
                    // "receiverUserId".
                    garladorEvent.getData().put("senderUserId", event.getSenderUserId());
                    List<Event> events = Collections.singletonList(garladorEvent);
                    eventsReceivedListener.onEventsReceived(events);
                }

                @Override
                public void sentShareOpened(SentShareOpenedEvent event) {
                    Share share = event.getShare();
                    String shareUrl = null;
                    ReferralCode referralCode = null;
                    if (share != null) {
                        shareUrl = share.getUrl().getPath();
                        referralCode = share.getReferralCode();
                    }
                    Event garladorEvent = new Event(EventType.SENT_SHARE_OPENED,
                            event.isFirstSession(),
                            new Event.ReferralLink("" + shareUrl, referralCode)
                    );
                    garladorEvent.setShare(share);
                    garladorEvent.setCreatedAt(event.getCreatedAt());
                    garladorEvent.getData().put("receiverUserId", event.getReceiverUserId());
                    List<Event> events = Collections.singletonList(garladorEvent);
                    eventsReceivedListener.onEventsReceived(events);
                }
            });
        }

        return start(context, appKey, config);
    }

    /**
     * The entry point to Garlador SDK features.
     *
     * Supply your application {@link Context} and your API keys to start Garlador.
     *
     * @param context {@link Context}, usually the Application Context
     * @param appKey A string that uniquely identifies your app.
     * @param config A GarladorConfig (can be constructed from new GarladorConfig()).
     * @return The Garlador instance
     */
    public static Garlador start(
            Context context,
            String appKey,
            GarladorConfig config) {
        long startTime = System.nanoTime();
        try {
            // Double-checked locking. The fast path skips the lock once an instance exists.
            if (instance == null) {
                boolean initialized = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        // A null config is replaced with defaults rather than rejected.
                        if (config == null) {
                            config = new GarladorConfig();
                        }
                        // If the constructor throws, instance stays null and initialized stays
                        // false. The exception is logged below, and the method returns null.
                        instance = new Garlador(context, appKey, config);
                        initialized = true;
                    }
                }

                // Only the thread that created the instance starts background work, so it runs
                // once.
                if (initialized) {
                    instance.startBackgroundWork();
                }
            }

            // A link saved by handleDeepLink before start is retried here on any start call. It is
            // then cleared whatever the outcome.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }

            Diagnostics.timing("start", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
        // Null if construction failed or threw.
        return Garlador.instance;
    }

    /**
     * Holds at most one link. A second link received before start replaces the first.
     */
    private static Uri pendingDeepLink = null;

    /**
     * Handle the given URI as if it were a deep link to your app.
     * If Garlador has not been started yet, the URI is kept and handled on start.
     *
     * @return `true` iff the URI was handled as a Garlador deep link
     */
    public static boolean handleDeepLink(Uri uri) {
        long startTime = System.nanoTime();
        // A null URI returns false without being stored or logged.
        if (uri == null) {
            return false;
        }
        try {
            if (!FileUtils.isGarladorUri(uri)) {
                Log.d("Garlador",
                    String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", uri.toString()));
                return false;
            }

            final Garlador inst = Garlador.getInstance();

            // Before start, the URI is stored and false is returned, even though start will handle
            // it later.
            if (inst == null) {
                pendingDeepLink = uri;
                Diagnostics.log("Saving pre-start() url for later");
                return false;
            }

            Event.ReferralLink link = Event.fromUri(uri, inst.referralCodeParser);
            final LinkClickedEvent linkClickedEvent = new LinkClickedEvent(
                    Uri.parse(link.url),
                    link.referralCode
            );
            inst.pendingReferralCode = link.referralCode;
            // The session store is told about the link before event listeners are notified.
            inst.sessionStore.onDeepLink(uri, true);
            inst.eventSink.onLinkClicked(linkClickedEvent);

            Diagnostics.timing("handleDeepLink", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            return false;
        }

        // Reached only when parsing, storing and notifying all completed without a
        // RuntimeException.
        return true;
    }

    /**
     * Starts recording frames from the supplied view.
     *
     * Will use a default config
     *
     * View recording requires at least API level 18
     *
     * @param view view to record
     */
    public void startRecording(View view) {
        startRecording(view, null);
    }

    /**
     * Starts recording frames from the supplied view.
     *
     * View recording and encoding requires at least API level 18
     *
     * @param view view to record
     * @param config to use for the next capture (use null if you want to rely on a default config)
     */
    public void startRecording(View view, RecordingConfig config) {
        long startTime = System.nanoTime();
        // API 18 is JELLY_BEAN_MR2. Below it, the call only warns and returns, and no timing is
        // recorded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        try {
            this.recordingController.startRecording(view, config);
            Diagnostics.timing("startRecording", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Stops the current recording.
     *
     * View recording and encoding requires at least API level 18
     */
    public void stopRecording() {
        long startTime = System.nanoTime();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        try {
            recordingController.stopRecording();
            // Greater than N_MR1 means API 26 and up. Older devices skip the flush.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                shareController.flushRecordingState();
            }
            Diagnostics.timing("stopRecording", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Registers a score change of 1 for the current recording
     */
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Registers a score change for the current recording
     *
     * @param scoreChange the change to add to the score
     */
    public void registerScoreChange(int scoreChange) {
        long startTime = System.nanoTime();
        // Unlike most public methods here, this one does not catch RuntimeException from the
        // controller.
        this.recordingController.registerScoreChange(scoreChange);
        Diagnostics.timing("registerScoreChange", startTime);
    }

    /**
     * Render GIF for the current active recording.
     *
     * @return GifImageView result view, or null if no preview could be made
     */
    public GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("");
    }

    /**
     * Render GIF for the recording for your given recording id.
     *
     * @return GifImageView result view, or null if no preview could be made
     */
    public GifImageView renderPreviewOfGif(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return null;
        }

        // The recording is paused even if no preview can be built afterwards.
        this.pauseRecording();
        long startTime = System.nanoTime();

        try {
            PreviewData previewData = getPreviewDataForRecording(id);

            if (previewData == null) {
                return null;
            }

            GifImageView ret = new GifImageView(appContext, previewData);
            Diagnostics.timing("renderPreviewOfGif", startTime);
            return ret;
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            return null;
        }
    }

    /** Get the number of frames for the recording with given id */
    public int getNumberOfFrames(String id) {
        long startTime = System.nanoTime();

        // Returns 0 on failure. Timing is recorded in finally, so it is logged on both paths.
        try {
            return recordingController.getNumberOfFrames(id);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            return 0;
        } finally {
            Diagnostics.timing("getNumberOfFrames", startTime);
        }
    }


    /**
     * Get the score for a recording.
     *
     * @param id The id of the recording
     * @return The score, or -1 if there is no such recording
     */
    public int getRecordingScore(String id) {
        long startTime = System.nanoTime();

        try {
            Recording recording = this.recordingController.getRecording(id);

            if (recording == null) {
                Diagnostics.warn("No recording");
                // -1 means both "no such recording" and "lookup failed".
                return -1;
            }

            return recording.getScore();
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            return -1;
        } finally {
            Diagnostics.timing("getRecordingScore", startTime);
        }
    }

    /** Get the frame rate for the recording with given id */
    public int getFrameRate(String id) {
        long startTime = System.nanoTime();
        int frameRate;
        try {
            frameRate = recordingController.getFrameRate(id);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            // Returns a fallback of 10 when the controller throws.
            return 10;
        } finally {
            Diagnostics.timing("getFrameRate", startTime);
        }
        return frameRate;
    }

    /**
     * Get preview data for the recording with given id
     *
     * @return PreviewData for the recording, or null
     */
    public PreviewData getPreviewDataForRecording(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return null;
        }
        // Begins only after the API check, so every beginSection is matched by the endSection in
        // finally.
        Diagnostics.beginSection("preview");

        try {
            String sessionContext = eventSink.getSessionContext();
            return recordingController.getPreviewData(id, sessionContext);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            return null;
        } finally {
            Diagnostics.endSection();
        }
    }

    /**
     * Set the default config for future recordings
     */
    public void setDefaultRecordingConfig(RecordingConfig config) {
        this.recordingController.setDefaultRecordingConfig(config);
    }

    /**
     * Get the current default recording config. Set by using setDefaultRecordingConfig.
     */
    public RecordingConfig getDefaultRecordingConfig() {
        return recordingController.getDefaultRecordingConfig();
    }

    /**
     * Set the default share config for future shares
     */
    public void setDefaultShareConfig(ShareConfig shareConfig) {
        shareController.setDefaultShareConfig(shareConfig);
    }

    /**
     * Get the current default share config. Set by using setDefaultShareConfig.
     */
    public ShareConfig getDefaultShareConfig() {
        return shareController.getDefaultShareConfig();
    }

    /**
     * Set whether completed recordings should be kept.
     */
    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        this.recordingController.setKeepCompletedRecordings(keepCompletedRecordings);
    }

    /**
     * Capture a frame from the supplied view
     *
     * @param view Capture a snapshot of this current view and add it as frames to your capture
     */
    public void captureFrame(View view) {
        captureFrame(view, null);
    }

    /**
     * Capture a frame from the supplied view
     */
    public void captureFrame(View view, RecordingConfig recordingConfig) {
        captureFrame(view, recordingConfig, false);
    }

    /**
     * Capture a frame from the supplied view
     */
    public void captureFrame(View view, RecordingConfig recordingConfig, boolean createNewCaptureSession) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recordingController.captureFrame(view, recordingConfig, createNewCaptureSession);
            Diagnostics.timing("captureFrame", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Pauses a recording
     *
     * View recording and encoding requires at least API level 18
     */
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            this.recordingController.pauseRecording();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                shareController.flushRecordingState();
            }

            Diagnostics.timing("pauseRecording", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Deletes the recording with the given id.
     *
     * @param id id of the recording to delete
     */
    public void deleteRecording(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        long startTime = System.nanoTime();
        try {
            recordingController.deleteRecording(id);
            Diagnostics.timing("deleteRecording", startTime);

        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Set your custom color table for GIF captures
     */
    public void setGifColorTable(GifColorTable colorTable) {
        // Static, so it applies to every capture in the process, not just this instance.
        GifColorTableHolder.colorTable = colorTable;
    }

    /**
     * Opens a share dialog, pausing the recording first
     */
    public void share(Activity currentActivity) {
        shareInternal(currentActivity, null, null);
    }

    /**
     * Opens a share dialog, pausing the recording first
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     * @param config your ShareConfig for this share
     */
    public void share(Activity currentActivity, ShareConfig config) {
        shareInternal(currentActivity, config, null);
    }

    void shareInternal(Activity currentActivity, ShareConfig config, Bundle extras) {
        Diagnostics.beginSection("share");

        try {
            // Calls the controller directly, so this path has no API 18 check and no
            // flushRecordingState, unlike pauseRecording().
            recordingController.pauseRecording();

            String sessionContext = eventSink.getSessionContext();
            shareController.share(currentActivity, config, sessionContext, null, extras);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        } finally {
            Diagnostics.endSection();
        }
    }

    /**
     * Opens a share dialog for Messenger, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     */
    public void shareToMessenger(Activity currentActivity) {
        shareToMessenger(currentActivity, null);
    }

    /**
     * Opens a share dialog for Twitter, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     */
    public void shareToTwitter(Activity currentActivity) {
        shareToTwitter(currentActivity, null);
    }

    /**
     * Opens a share dialog for Messages, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     */
    public void shareToMessages(Activity currentActivity) {
        shareToMessages(currentActivity, null);
    }

    /**
     * Opens a share dialog for Email, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     */
    public void shareToMail(Activity currentActivity) {
        shareToMail(currentActivity, null);
    }

    /**
     * Opens a share dialog for Messenger, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     * @param config  ShareConfig to use
     */
    public void shareToMessenger(Activity currentActivity, ShareConfig config) {
        Diagnostics.beginSection("share");

        try {
            recordingController.pauseRecording();

            String sessionContext = eventSink.getSessionContext();
            shareController.shareToMessenger(currentActivity, config, sessionContext);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        } finally {
            Diagnostics.endSection();
        }
    }

    /**
     * Opens a share dialog for Twitter, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     * @param config  ShareConfig to use
     */
    public void shareToTwitter(Activity currentActivity, ShareConfig config) {
        Diagnostics.beginSection("share");

        try {
            recordingController.pauseRecording();

            String sessionContext = eventSink.getSessionContext();
            shareController.shareToTwitter(currentActivity, config, sessionContext);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        } finally {
            Diagnostics.endSection();
        }
    }

    /**
     * Opens a share dialog for Messages, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     * @param config  ShareConfig to use
     */
    public void shareToMessages(Activity currentActivity, ShareConfig config) {
        Diagnostics.beginSection("share");

        try {
            recordingController.pauseRecording();

            String sessionContext = eventSink.getSessionContext();
            shareController.shareToMessages(currentActivity, config, sessionContext);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        } finally {
            Diagnostics.endSection();
        }
    }

    /**
     * Opens a share dialog for Email, pausing the recording first.
     *
     * @param currentActivity  the activity that is currently visible (e.g. in the foreground)
     * @param config  ShareConfig to use
     */
    public void shareToMail(Activity currentActivity, ShareConfig config) {
        Diagnostics.beginSection("share");

        try {
            recordingController.pauseRecording();

            String sessionContext = eventSink.getSessionContext();
            shareController.shareToMail(currentActivity, config, sessionContext);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        } finally {
            Diagnostics.endSection();
        }
    }

    /**
     * Gets the list of shares for the current user.
     */
    public List<Share> getShares(ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Gets the list of shares for the current user that the filter accepts.
     */
    public List<Share> getShares(ShareCallback callback, ShareFilter filter) {
        long startTime = System.nanoTime();
        try {
            // The slot is set only when a callback is given.
            if (callback != null) {
                ShareCallback.current.set(FileUtils.newSlot("ShareCallback"));
            }

            List<Share> ret = shareController.getShares(callback, filter);

            Diagnostics.timing("getShares", startTime);
            return ret;
        } catch (RuntimeException e) {
            Diagnostics.log(e);
            // Failure yields an empty list, never null.
            return Collections.emptyList();
        }
    }

    /**
     * Delete past shares
     *
     * @param filter selects the shares to delete
     */
    public void deleteShares(ShareFilter filter) {
        long startTime = System.nanoTime();
        try {
            shareController.deleteShares(filter);
            Diagnostics.timing("deleteShares", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Registers a listener that is notified when a share was completed, possibly completed or dismissed.
     *
     * @param shareListener to receive events, or null to remove the listener
     *
     * @deprecated Please use {@link GarladorConfig#eventListener(EventListener)} instead
     */
    @Deprecated
    public void setShareListener(final ShareListener shareListener)  {
        // A null listener clears whatever listener the holder has, including one set through
        // GarladorConfig.
        if (shareListener == null) {
            ServiceLocator.get().getEventListenerHolder().setListener(null);
            return;
        }

        // Only the three share callbacks are forwarded; other EventListener callbacks are not.
        EventListener eventListener = new EventListener() {
            @Override
            public void shareCompleted() {
                shareListener.didCompleteShare();
            }

            @Override
            public void sharePossiblyCompleted() {
                shareListener.didPossiblyCompleteShare();
            }

            @Override
            public void shareDismissed() {
                shareListener.didDismissShare();
            }
        };

        ServiceLocator.get()
                .getEventListenerHolder()
                .setListener(eventListener);
    }

    /**
     * Reset Garlador's identifier.
     *
     * The identity is reset the next time Garlador is started.
     */
    public static void resetIdentity() {
        resetIdentityPending = true;
    }

    Context getContext() {
        return this.appContext;
    }

    /**
     * Set the capture method you want to use.
     */
    public void setCaptureMethod(CaptureMethod captureMethod) {
        setCaptureMethod(captureMethod, 0.0);
    }

    /**
     * Set the capture method you want to use.
     *
     * @param scale the scale to capture with
     */
    public void setCaptureMethod(CaptureMethod captureMethod, double scale) {
        long startTime = System.nanoTime();
        FrameCapture frameCapture = null;
        try {
            // This check sits inside the try, so an early return records no timing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Diagnostics.warn("Recording and encoding require at least API 18");
                return;
            }

            // A null captureMethod throws NullPointerException here, which the catch below logs.
            switch(captureMethod) {
                case VIEW:
                    frameCapture = new ViewFrameCapture(scale);
                    break;
                case OPENGLES2:
                    frameCapture = new OpenGLScreenCapture(2, scale);
                    break;
                case OPENGLES3:
                    frameCapture = new OpenGLScreenCapture(3, scale);
                    break;
                // Unreachable for the current constants. For any new constant, the method returns
                // without changing the capture.
                default:
                    return;
            }

            // A static setter, so it applies to all recordings in the process.
            RecordingController.setFrameCapture(frameCapture);

            Diagnostics.timing("setCaptureMethod", startTime);
        } catch (RuntimeException e) {
            Diagnostics.log(e);
        }
    }

    /**
     * Get an instance to Garlador
     *
     * @return Garlador instance, or null if not started
     */
    public static Garlador getInstance() {
        // Null before start, or after a start whose construction failed.
        return Garlador.instance;
    }

    /**
     * Listener that notifies the invoker when the user id is received.
     *
     */
    public interface OnUserIdReceivedListener extends BaseListener {
        /**
         * Returns the userID of the current Garlador user when available
         */
        void onUserIdReceived(String userID);
    }

    /**
     * Sets the listener that is notified when the user id of the current user is received.
     */
    public void setOnUserIdReceivedListener(OnUserIdReceivedListener listener) {
        eventSink.setUserIdListener(listener);
    }

    /**
     * Enables or disables debug mode.
     */
    public static void setDebug(boolean debug) {
        Diagnostics.setDebug(debug);
    }

    /**
     * Submits debug data for debugging purposes.
     *
     * @param debugData some free text for debugging purposes
     */
    public static void submitDebugData(String debugData) {
        Diagnostics.submitDebugData(debugData);
    }

    /**
     * Initializes the render thread for capture
     */
    public static void initRenderThread() {
        // Static and needs no instance. Without the native library, it goes to the no-op bridge.
        JNI.initRenderThread();
    }

    /**
     * Notifies the capture that rendering is complete
     */
    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }

    public enum CaptureMethod {
        VIEW,
        OPENGLES2,
        OPENGLES3
    }

    @Deprecated
    public interface OnEventsReceivedListener extends BaseListener {
        /**
         * Receives a list of events
         */
        void onEventsReceived(List<Event> events);
    }

    public interface ShareFilter {
        /**
         * A filter method that should return true iff the given share should be
         * included in the result.
         *
         * @param share the share to test
         * @return True iff the given share should be returned in the result
         */
        boolean accept(Share share);
    }

    public interface ShareCallback extends BaseListener  {
        /** The API that asked for the callback, per thread. */
        ThreadLocal<String> current = new ThreadLocal<String>();

        /** The callback that receives the result of getShares() */
        void shares(List<Share> shares);
    }

    @Deprecated
    public interface ShareListener extends BaseListener {
        /**
         * Called if the user might have completed a share.
         */
        void didPossiblyCompleteShare();

        /**
         * Called if the user completed a share.
         */
        void didCompleteShare();

        void didDismissShare();
    }
}
