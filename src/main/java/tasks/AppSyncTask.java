/*
 * Syncs the external apps' files. execute hands one job to AdsApplication's executor; the job
 * downloads every file of every app in turn and sets each app's enabled flag. It then posts the
 * whole list back to the main thread for the callback.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.AdsApplication;
import app.camera.FileUtils;

import com.evtavia.schedule.android.models.ExternalApp;
import com.evtavia.schedule.android.models.NamedFile;

import java.util.List;

import org.json.JSONException;

/**
 * Downloads the files of each external app (NamedFile name = URL) in the background, enables an app
 * when all of its files exist, then calls back on the main thread.
 */
public final class AppSyncTask {

  public interface Callback {
    void onComplete(List<ExternalApp> apps) throws JSONException;
  }

  private final List<ExternalApp> apps;
  private final Callback callback;

  public AppSyncTask(List<ExternalApp> apps, Callback callback) {
    this.apps = apps;
    this.callback = callback;
  }

  public void execute() {
    // The Handler is bound to the main looper, so the callback runs on the main thread whichever
    // thread called execute.
    Handler main = new Handler(Looper.getMainLooper());
    AdsApplication.getInstance().executor.execute(() -> {
      for (ExternalApp app : apps) {
        boolean all = true;
        for (NamedFile file : app.getFiles()) {
          FileUtils.downloadFile(file.getName(), file.getFile());
          // Using &= keeps the loop going after a missing file, so every file is still downloaded.
          // One missing file disables its app, and an app with no files stays enabled.
          all &= file.getFile().exists();
        }
        app.setEnabled(all);
      }
      main.post(() -> {
        try {
          callback.onComplete(apps);
        } catch (JSONException e) {
          // A JSONException from the callback is logged and dropped here, so it is not thrown on
          // the main thread.
          Log.e("AppSyncTask", "apps not stored", e);
        }
      });
    });
  }
}
