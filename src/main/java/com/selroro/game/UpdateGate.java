/*
 * Blocks MainActivity behind a dialog that cannot be cancelled whenever UpdateManager reports a
 * required update, and unblocks the game otherwise. resume makes this gate the manager's listener,
 * redraws at once and starts a check; pause and destroy unregister it, and destroy also dismisses
 * the dialog. The download button opens the validated update URL in a browser and reports the
 * outcome through manager.status, which changed shows in the dialog text.
 */
package com.selroro.game;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

final class UpdateGate implements UpdateManager.Listener {
    private final MainActivity activity;
    private final UpdateManager manager;
    private AlertDialog dialog;

    UpdateGate(MainActivity activity) {
        this.activity = activity;
        manager = UpdateManager.get(activity);
    }

    void resume() {
        manager.listener = this;
        changed();
        manager.check(true);
    }

    void pause() {
        // Clears the listener only if it is still this gate, so a newer registration is kept.
        if (manager.listener == this) manager.listener = null;
    }

    void destroy() {
        pause();
        if (dialog != null) dialog.dismiss();
    }

    @Override public void changed() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!manager.required()) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            activity.blockGame(false);
            return;
        }
        activity.blockGame(true);
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("UPDATE REQUIRED")
                    .setMessage("")
                    .setCancelable(false)
                    .setPositiveButton("Download update", null)
                    .setNegativeButton("Close Tiny Gap", (d, w) -> activity.finishAndRemoveTask())
                    .create();
            dialog.show();
            // Set after show because the button exists only then, and a listener given to the
            // builder would close the dialog on every click.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> act());
        }
        // Rebuilt on every change so status updates appear in the open dialog.
        dialog.setMessage("Tiny Gap " + manager.update.name
                + " is available. Install this update to continue playing. Your browser will "
                + "download the APK. Open it from Downloads to install the update. "
                + "Your scores and friends stay on this phone.\n\n" + manager.status);
    }

    /**
     * validateUrl throws for a rejected URL; act catches that and shows the fallback status.
     */
    static Intent browserIntent(String url) throws Exception {
        UpdatePolicy.validateUrl(url);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private void act() {
        if (!manager.required()) return;
        try {
            activity.startActivity(browserIntent(manager.update.url));
            manager.status = "After the download finishes, open the APK in Downloads to update Tiny Gap.";
        } catch (Exception e) {
            manager.status = "Couldn’t open your browser. Visit updates.example to download the update.";
        }
        changed();
    }
}
