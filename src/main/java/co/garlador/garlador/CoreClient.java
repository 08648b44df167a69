package co.garlador.garlador;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class CoreClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    CoreClient(String key, String secret, IdentityStore identityStore, String baseUrl, String hostName,
               String version, String wrapperName, String wrapperVersion) { }
    void setEventSink(EventSink eventSink) { }
    void setLifecycleHub(LifecycleHub lifecycleHub) { }
    void submit(Runnable task) { executor.submit(task); }
    void submitDebugData(String debugData) { throw new UnsupportedOperationException("Events land with issue 4"); }
}
