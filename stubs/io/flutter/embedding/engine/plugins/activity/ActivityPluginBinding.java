// Stand-in for the Flutter embedding's ActivityPluginBinding
// (io.flutter.embedding.engine.plugins.activity): the activity a plug-in is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * The real one is an interface that also takes permission and activity-result listeners.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
