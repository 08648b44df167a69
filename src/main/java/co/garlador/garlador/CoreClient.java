package co.garlador.garlador;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's client of its API: JSON over HTTP, on its own executor.
 */
class CoreClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    CoreClient(String key, String secret, IdentityStore identityStore, String baseUrl, String hostName,
               String version, String wrapperName, String wrapperVersion) {
    }

    void setEventSink(EventSink eventSink) {
    }

    /** Calls the API at each of the hub's events. */
    void setLifecycleHub(LifecycleHub lifecycleHub) {
    }

    /** Runs the task on the client's executor. */
    void submit(Runnable task) {
        executor.submit(task);
    }

    /**
     * POSTs body to the API's path with the credentials, the device id and the versions, and
     * returns the answer. Call it on the executor.
     */
    JsonObjectWrapper post(String path, JsonObjectWrapper body) throws IOException {
        throw new UnsupportedOperationException("Events land with issue 4");
    }

    /**
     * POSTs /sync on the executor: the answer's user id, clock and events go to the EventSink, its
     * "shares" object (share id to state name) to ShareController.applyShareStates.
     */
    void sync() {
        throw new UnsupportedOperationException("Events land with issue 4");
    }

    void submitDebugData(String debugData) {
        throw new UnsupportedOperationException("Events land with issue 4");
    }
}
