/*
 * Stand-in for the materialshowcaseview library's MaterialShowcaseSequence (uk.co.deanwild), which
 * Maven Central doesn't serve. It shows its items one after the other, each once the one before is
 * dismissed and after the config's delay, tells the listener which item it shows, and remembers
 * in SharedPreferences that its id has been shown, so a sequence shows once per id.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private static final String PREFS_NAME = "material_showcase_sequences";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemShownListener onItemShownListener;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        onItemShownListener = listener;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void start() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(sequenceId, false)) {
            return;
        }
        prefs.edit().putBoolean(sequenceId, true).apply();
        showItem(0);
    }

    private void showItem(final int position) {
        if (position >= items.size()) {
            return;
        }
        final MaterialShowcaseView item = items.get(position);
        item.setOnDismissed(new Runnable() {
            @Override
            public void run() {
                showItem(position + 1);
            }
        });
        long delay = config == null ? 0 : config.getDelay();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                item.attach(activity);
                if (onItemShownListener != null) {
                    onItemShownListener.onShow(item, position);
                }
            }
        }, delay);
    }

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }
}
