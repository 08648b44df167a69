package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ShareController {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ShareController(Context context, RecordingController recordingController, CoreClient coreClient,
                    EventListenerHolder eventListenerHolder) { }
    void submit(Runnable task) { executor.submit(task); }
    void handleLifecycleEvent() { }
    void updateShareState() { }
    void flushRecordingState() { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    void setDefaultShareConfig(ShareConfig config) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    ShareConfig getDefaultShareConfig() { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    void share(Activity activity, ShareConfig config, String sessionContext, String targetPackage, Bundle extras) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    void shareToMessenger(Activity activity, ShareConfig config, String sessionContext) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    void shareToTwitter(Activity activity, ShareConfig config, String sessionContext) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    void shareToMessages(Activity activity, ShareConfig config, String sessionContext) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    void shareToMail(Activity activity, ShareConfig config, String sessionContext) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    List<Share> getShares(Garlador.ShareCallback callback, Garlador.ShareFilter filter) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    void deleteShares(Garlador.ShareFilter filter) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
    /** The states the API gave for this device's shares: share id to state name. */
    void applyShareStates(JsonObjectWrapper states) { }
    void onShareResult(boolean completed, String shareId) { throw new UnsupportedOperationException("Sharing lands with issue 5"); }
}
