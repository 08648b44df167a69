package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.FileProvider;

import co.garlador.megacoolunity.R;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shares a recording as a GIF (or the fallback image) with the referral link through
 * ShareActivity, reports the result to the event listener, and keeps this device's shares on
 * disk with their states from the API.
 */
class ShareController {
    private static final String MESSENGER = "com.facebook.orca";
    private static final String TWITTER = "com.twitter.android";
    /** Where the shares are kept, under the SDK's files directory. */
    private static final String SHARES_FILE = "shares.json";
    /** The directory of the shared files, under the SDK's cache directory. */
    private static final String SHARES_DIRECTORY = "shares";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final RecordingController recordingController;
    private final CoreClient coreClient;
    private final EventListenerHolder eventListenerHolder;
    private volatile ShareConfig defaultShareConfig = new ShareConfig();
    /** The saved shares, read from disk at first use. */
    private List<Share> shares;
    /** The share for which the modal said an app was chosen. */
    private volatile String selectedShareId;

    ShareController(Context context, RecordingController recordingController, CoreClient coreClient,
                    EventListenerHolder eventListenerHolder) {
        this.context = context.getApplicationContext();
        this.recordingController = recordingController;
        this.coreClient = coreClient;
        this.eventListenerHolder = eventListenerHolder;
    }

    void submit(Runnable task) {
        executor.submit(task);
    }

    /** At start and in the foreground: shares the API has not registered yet are sent again. */
    void handleLifecycleEvent() {
        for (Share share : getShares(null, null)) {
            if (!share.isSubmitted()) {
                register(share);
            }
        }
    }

    /** Asks the API for the shares' states, which come back through applyShareStates. */
    void updateShareState() {
        coreClient.sync();
    }

    /** Nothing is left to flush: RecordingController saves the recording's state at pause and stop. */
    void flushRecordingState() {
    }

    void setDefaultShareConfig(ShareConfig config) {
        // No default is the empty config.
        defaultShareConfig = config == null ? new ShareConfig() : config;
    }

    ShareConfig getDefaultShareConfig() {
        return defaultShareConfig;
    }

    void share(Activity activity, ShareConfig config, String sessionContext, String targetPackage, Bundle extras) {
        share(activity, config, sessionContext, targetPackage == null ? null : new Intent().setPackage(targetPackage), extras);
    }

    void shareToMessenger(Activity activity, ShareConfig config, String sessionContext) {
        share(activity, config, sessionContext, MESSENGER, null);
    }

    void shareToTwitter(Activity activity, ShareConfig config, String sessionContext) {
        share(activity, config, sessionContext, TWITTER, null);
    }

    void shareToMessages(Activity activity, ShareConfig config, String sessionContext) {
        share(activity, config, sessionContext, Telephony.Sms.getDefaultSmsPackage(activity), null);
    }

    /** E-mail has no one app: the send intent is narrowed to the apps that take mailto links. */
    void shareToMail(Activity activity, ShareConfig config, String sessionContext) {
        share(activity, config, sessionContext, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), null);
    }

    /**
     * Makes the share and, on the executor, its file and intent, then starts ShareActivity. With no
     * app the user picks one in the chooser; an app with a package gets the intent directly, an
     * app without one narrows it as a selector.
     */
    private void share(final Activity activity, ShareConfig config, final String sessionContext, final Intent app,
                       final Bundle extras) {
        final long startTimeNs = System.nanoTime();
        final ImmutableShareConfig merged = defaultShareConfig.mergeWith(config);
        // The user id comes from the preferences when the code is read.
        final Share share = merged.createShare(new ReferralCode(null, UUID.randomUUID().toString().replace("-", "")));
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Intent intent = shareIntent(share, merged, sessionContext, app, extras);
                    ShareSession.begin(share.getReferralShareId());
                    ShareActivity.fullShareTime = startTimeNs;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(intent);
                        }
                    });
                } catch (RuntimeException e) {
                    Diagnostics.log(e);
                }
            }
        });
    }

    /** The intent that starts ShareActivity for the share; the share is saved and registered. */
    private Intent shareIntent(Share share, ImmutableShareConfig config, String sessionContext, Intent app, Bundle extras) {
        PreviewData preview = recordingController.getPreviewData(config.getRecordingId(), sessionContext);
        File file = preview == null ? null : encodeGif(preview.getFrames());
        String type = MediaFormat.GIF.mimeType;
        if (file == null) {
            file = fallbackImage(config, share.getReferralShareId());
            type = file == null ? MediaFormat.TEXT.mimeType : MediaFormat.GIF.wildcardMimeType();
            if (file != null) {
                share.setFallbackGif();
            }
        }
        synchronized (this) {
            shares().add(share);
            saveShares();
        }
        register(share);

        Uri link = share.buildShareUri(context.getString(R.string.garlador_link_domain),
                context.getString(R.string.garlador_app_identifier));
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_TEXT, config.getMessage() + " " + link);
        if (file != null) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".garlador.fileprovider", file);
            send.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (extras != null) {
            send.putExtras(extras);
        }

        Intent shareIntent;
        if (app == null) {
            // The chosen app is broadcast to ShareSelectedReceiver, from API 22 on. A request code of
            // the share's own keeps an earlier modal's broadcast from taking this share's id.
            Intent selected = new Intent(ShareSelectedReceiver.ACTION_SHARE_SELECTED)
                    .setPackage(context.getPackageName())
                    .putExtra(ShareSelectedReceiver.EXTRA_SHARE_ID, share.getReferralShareId());
            PendingIntent chosen = PendingIntent.getBroadcast(context, share.getReferralShareId().hashCode(), selected,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            shareIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    ? Intent.createChooser(send, config.getModalTitle(), chosen.getIntentSender())
                    : Intent.createChooser(send, config.getModalTitle());
        } else {
            if (app.getPackage() != null) {
                send.setPackage(app.getPackage());
            } else {
                send.setSelector(app);
            }
            shareIntent = send;
            // The app is the one chosen.
            selectedShareId = share.getReferralShareId();
        }
        return new Intent(context, ShareActivity.class)
                .putExtra("EXTRA_SHARE_INTENT", shareIntent)
                .putExtra("EXTRA_SHARE_ID", share.getReferralShareId());
    }

    /** Encodes the frames to a GIF through JNI, each with its delay; null when it fails. */
    private File encodeGif(List<PreviewFrame> frames) {
        final long startTimeNs = System.nanoTime();
        BitmapCodec codec = BitmapCodecs.instance().getCodec();
        Bitmap first = codec.decode(frames.get(0).path);
        File file = MediaFormat.GIF.createTempFile(context, SHARES_DIRECTORY, "recording");
        if (first == null || file == null) {
            return null;
        }
        GifColorTable colorTable = GifColorTableHolder.colorTable;
        JNI.initGifEncoder(first.getWidth(), first.getHeight(), file.getPath(), colorTable.ordinal());
        // The analysed table is made from every frame before the first one is added.
        if (colorTable == GifColorTable.ANALYZED) {
            for (PreviewFrame frame : frames) {
                JNI.analyzeFrame(rgba(codec.decode(frame.path)));
            }
        }
        for (PreviewFrame frame : frames) {
            JNI.addFrame(rgba(codec.decode(frame.path)), frame.delayMs);
        }
        if (!JNI.persistGif()) {
            file.delete();
            return null;
        }
        Diagnostics.timing("encodeGif", startTimeNs);
        return file;
    }

    /** The bitmap's pixels as RGBA bytes, row after row; null for no bitmap. */
    private static byte[] rgba(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return rgba;
    }

    /** The fallback image (the resource, else the asset) as a PNG file; null when there is none. */
    private File fallbackImage(ImmutableShareConfig config, String shareId) {
        Bitmap image = null;
        if (config.getFallbackImage() != 0) {
            image = BitmapFactory.decodeResource(context.getResources(), config.getFallbackImage());
        } else if (config.getFallbackImageAsset() != null) {
            try (InputStream in = context.getAssets().open(config.getFallbackImageAsset())) {
                image = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Diagnostics.log(e);
            }
        }
        File file = image == null ? null : ThreadHandlers.resolveFile(context, SHARES_DIRECTORY, shareId, ".png", false);
        return file != null && BitmapCodecs.instance().getCodec().encode(image, file) ? file : null;
    }

    /** POSTs the share to the API on the client's executor; it is submitted once the API gives its id. */
    private void register(final Share share) {
        coreClient.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = ServiceLocator.get().getGson();
                    JsonObject body = gson.toJsonTree(share, Share.class).getAsJsonObject();
                    ShareDataHolder data = gson.fromJson(coreClient.post("/shares", body), ShareDataHolder.class);
                    if (data.getId() != null) {
                        synchronized (ShareController.this) {
                            share.setSubmitted(true);
                            saveShares();
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    Diagnostics.log(e);
                }
            }
        });
    }

    List<Share> getShares(final Garlador.ShareCallback callback, final Garlador.ShareFilter filter) {
        if (callback != null) {
            updateShareState();
            // Runs after the sync that updateShareState queued on the same executor.
            coreClient.submit(new Runnable() {
                @Override
                public void run() {
                    callback.shares(filtered(filter));
                }
            });
        }
        return filtered(filter);
    }

    /** The saved shares that the filter accepts (all for no filter), newest first. */
    @SuppressWarnings("unchecked")
    private synchronized List<Share> filtered(Garlador.ShareFilter filter) {
        List<Share> result = new ArrayList<Share>();
        for (Share share : shares()) {
            if (filter == null || filter.accept(share)) {
                result.add(share);
            }
        }
        Collections.sort(result);
        return result;
    }

    synchronized void deleteShares(Garlador.ShareFilter filter) {
        for (Iterator<Share> it = shares().iterator(); it.hasNext(); ) {
            Share share = it.next();
            if (filter == null || filter.accept(share)) {
                it.remove();
            }
        }
        saveShares();
    }

    /** The states the API gave for this device's shares: share id to state name. */
    synchronized void applyShareStates(JsonObject states) {
        boolean changed = false;
        for (Share share : shares()) {
            JsonElement name = states.get(share.getReferralShareId());
            // An unknown name reads as null and leaves the state as it is.
            ShareState state = name == null ? null : ServiceLocator.get().getGson().fromJson(name, ShareState.class);
            if (state != null && state != share.getState()) {
                share.setState(state);
                share.setUpdatedAt(ThreadHandlers.now());
                changed = true;
            }
        }
        if (changed) {
            saveShares();
        }
    }

    /** ShareSelectedReceiver: an app was chosen in the modal of the share with this id. */
    void onShareSelected(String shareId, ComponentName app) {
        Diagnostics.log("Share %s went to %s", shareId, app);
        // Only the share in progress counts; a late broadcast of an earlier modal does not.
        if (shareId != null && shareId.equals(ShareSession.current())) {
            selectedShareId = shareId;
        }
    }

    /**
     * ShareActivity's result for the share in progress: completed, else possibly completed when an
     * app was chosen, else dismissed. A result for any other share is dropped.
     */
    void onShareResult(boolean completed, String shareId) {
        if (shareId == null || !shareId.equals(ShareSession.current())) {
            Diagnostics.warn("Share result for " + shareId + " is not the current share's");
            return;
        }
        boolean selected = shareId.equals(selectedShareId);
        selectedShareId = null;
        BaseEventListener listener = eventListenerHolder.getListener();
        if (listener == null) {
            return;
        }
        if (completed) {
            listener.shareCompleted();
        } else if (selected) {
            listener.sharePossiblyCompleted();
        } else {
            listener.shareDismissed();
        }
    }

    private synchronized List<Share> shares() {
        if (shares == null) {
            shares = new ArrayList<Share>();
            File file = new File(ThreadHandlers.getGarladorDirectory(context), SHARES_FILE);
            if (file.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    shares.addAll(Arrays.asList(ServiceLocator.get().getGson().fromJson(reader, Share[].class)));
                } catch (IOException | RuntimeException e) {
                    Diagnostics.log(e);
                }
            }
        }
        return shares;
    }

    /** Writes the shares through ShareSerializer. */
    private synchronized void saveShares() {
        File file = new File(ThreadHandlers.getGarladorDirectory(context), SHARES_FILE);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            ServiceLocator.get().getGson().toJson(shares().toArray(new Share[0]), Share[].class, writer);
        } catch (IOException e) {
            Diagnostics.log(e);
        }
    }
}
