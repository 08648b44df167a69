/*
 * Holds the SDK's shared objects in one static instance that create replaces and get returns,
 * which is null before create runs. The preferences, referral parser, listener holder and session
 * store are made with the instance; the capture session and Gson are made lazily on first request.
 * The core client and controllers exist only after explicit calls: createCoreClient must run
 * before initialize, because initialize hands the current coreClient and captureSession fields to
 * the controllers as they stand.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The SDK's shared objects, made once by Garlador's start.
 */
class ServiceLocator {
    /** Where the SDK's API is, when not at the address the code names. */
    static final String API_URL_PROPERTY = "garlador.api.url";

    /**
     * Volatile so that a thread calling get sees the instance that create set on another thread.
     */
    private static volatile ServiceLocator instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final ReferralCodeParser referralCodeParser = new ReferralCodeParser();
    private final EventListenerHolder eventListenerHolder = new EventListenerHolder();
    private final SessionStore sessionStore = new SessionStore();
    private CaptureSession captureSession;
    private CoreClient coreClient;
    private RecordingController recordingController;
    private ShareController shareController;
    private Gson gson;

    private ServiceLocator(Context context) {
        this.context = context;
        // The preferences file is the one IdentityStore names, opened in private mode.
        preferences = context.getSharedPreferences(IdentityStore.PREFERENCES, Context.MODE_PRIVATE);
    }

    static ServiceLocator create(Context context) {
        // The application context keeps the locator from holding an activity; each call builds a
        // fresh locator and drops the earlier one's objects.
        instance = new ServiceLocator(context.getApplicationContext());
        return instance;
    }

    static ServiceLocator get() {
        return instance;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    ReferralCodeParser getReferralCodeParser() {
        return referralCodeParser;
    }

    EventListenerHolder getEventListenerHolder() {
        return eventListenerHolder;
    }

    SessionStore getSessionStore(Context context) {
        return sessionStore;
    }

    /** The API's address is baseUrl unless the system property garlador.api.url names another. */
    CoreClient createCoreClient(String key, String secret, IdentityStore identityStore, String baseUrl,
                                String hostName, String version, String wrapperName, String wrapperVersion) {
        // System.getProperty returns baseUrl when garlador.api.url is unset, so the property only
        // overrides.
        coreClient = new CoreClient(key, secret, identityStore, System.getProperty(API_URL_PROPERTY, baseUrl),
                hostName, version, wrapperName, wrapperVersion);
        return coreClient;
    }

    /**
     * Synchronized so two threads asking at once share one session.
     */
    synchronized CaptureSession getCaptureSession() {
        if (captureSession == null) {
            captureSession = new CaptureSession();
        }
        return captureSession;
    }

    void initialize() {
        // The recording controller is made first because the share controller takes it.
        recordingController = new RecordingController(context, captureSession);
        shareController = new ShareController(context, recordingController, coreClient, eventListenerHolder);
    }

    RecordingController getRecordingController() {
        return recordingController;
    }

    ShareController getShareController() {
        return shareController;
    }

    /** Where ShareActivity reports a share's result. */
    ShareController shareResults() {
        // Same object as getShareController, so null until initialize has run.
        return shareController;
    }

    /**
     * The SDK's one Gson, with the serializers of recordings, shares, overflow strategies and frame
     * overlays; field and enum names come from @SerializedName.
     */
    synchronized Gson getGson() {
        // Built once under the lock; every later call returns the same Gson.
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Recording.class, new RecordingSerializer())
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                    .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                    .create();
        }
        return gson;
    }
}
