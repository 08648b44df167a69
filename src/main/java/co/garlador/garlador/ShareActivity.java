/*
 * Hosts a share intent passed in its extras: it launches that intent for a result, reports whether
 * it finished with RESULT_OK along with the share id, then ends the share session and closes. The
 * share id is saved and restored so the report still carries it after the activity is recreated.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShareActivity extends Activity {

    private String shareId;
    static volatile long fullShareTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final long startTimeNs = System.nanoTime();

        try {

            super.onCreate(savedInstanceState);

            // A restored activity has already launched the share intent, so it only waits for the
            // result. onSaveInstanceState always writes this key, even with a null id.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Diagnostics.log("Restored ShareActivity, no need to recreate share modal. Aborting");
                Diagnostics.timing("ShareActivity.restored", startTimeNs);
                return;
            }

            final Intent intent = getIntent();
            final Intent shareIntent = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = intent.getStringExtra("EXTRA_SHARE_ID");

            if (shareIntent == null) {
                Diagnostics.log("No share intent detected, aborting");
                finish();
                return;
            }

            // Request code 0 is the only one onActivityResult reports on.
            startActivityForResult(shareIntent, 0);

            Diagnostics.timing("ShareActivity.onCreate", startTimeNs);

            // Logged only once fullShareTime holds a positive start time.
            if (fullShareTime > 0) {
                Diagnostics.timing("fullShare", fullShareTime);
            }

        } catch (RuntimeException e) {
            Diagnostics.log(e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        shareId = savedState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            final long startTimeNs = System.nanoTime();

            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode != 0) {
                return;
            }
            // Report whether the share finished with RESULT_OK.
            ServiceLocator.get().shareResults().onShareResult(resultCode == Activity.RESULT_OK, shareId);

            Diagnostics.timing("ShareActivity.onActivityResult", startTimeNs);

        } catch (RuntimeException e) {
            Diagnostics.log(e);
        } finally {
            // Runs on every path, including other request codes and a failed report, so the
            // session is ended and the activity finishes.
            ShareSession.end();
            finish();
        }
    }
}
