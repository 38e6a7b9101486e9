/*
 * Backs up all SMS to a user-chosen JSON document and restores them from one. A backup goes from a
 * button click, through an interstitial ad unless ads are removed, to a create-document picker;
 * its result loads every SMS, converts them to JSON and writes them out. A restore goes from an
 * open-document picker to a background thread that parses the file, replaces the SMS store and
 * reports progress. Every dialog and toast change is posted back to the UI thread. The shared
 * progressDialog is replaced, never reused, each time progress is shown.
 */
package com.evtavia.schedule.android.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.AdsApplication;

import ads.AdCallback;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Message;

import app.databinding.BackupBinding;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import app.camera.SmsProvider;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.sms.Prefs;

public class BackupActivity extends androidx.appcompat.app.AppCompatActivity {
    private BackupBinding binding;
    /**
     * The launchers are registered when the field is initialised, during construction, because
     * result launchers have to be registered before the activity starts; registering them later
     * would fail.
     */
    private final ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(new StartActivityForResult(), result -> onCreateDocumentResult(result));
    private ProgressDialog progressDialog;
    private final ActivityResultLauncher<Intent> openDocumentLauncher = registerForActivityResult(new StartActivityForResult(), result -> onOpenDocumentResult(result));

    /**
     * Wraps the array as an object with a "count" and a "messages" key and writes its UTF form
     * over the document opened in "w" mode. The stored backup time is updated only after a
     * successful write. Both success and failure end by restoring the backup button's label and
     * enabled state.
     */
    private void writeBackup(JSONArray backupArray, Uri uri) {
        try {
            JSONObject backupObject = new JSONObject();
            backupObject.put("count", backupArray.length());
            backupObject.put("messages", backupArray);

            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
            if (parcelFileDescriptor == null) {
                Toast.makeText(this, "Backup failed.", Toast.LENGTH_SHORT).show();
                return;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            // The finally block closes the stream and the descriptor even when the write throws;
            // the exception then reaches the outer catch.
            try {
                fileOutputStream.write(backupObject.toString().getBytes());
            } finally {
                fileOutputStream.close();
                parcelFileDescriptor.close();
            }
            Prefs.getInstance().putLong("last_backup_date", System.currentTimeMillis());
            binding.lastBackup.setText(Message.formatTimestamp(System.currentTimeMillis()));
            Toast.makeText(this, "Backup created.", Toast.LENGTH_SHORT).show();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Backup failed.", Toast.LENGTH_SHORT).show();
        }
        binding.backupNow.setText(R.string.backup_now);
        binding.backupNow.setEnabled(true);
    }

    /**
     * The document picker opens right away when ads are removed; otherwise it opens only once the
     * interstitial is closed. chooseRestoreFile follows the same gate for the restore picker.
     */
    private void startBackup() {
        if (AdsApplication.areAdsRemoved()) {
            launchCreateDocument();
        } else {
            AdsApplication.getInstance().showInterstitialAd(this, new AdCallback() {
                @Override
                public void onAdClosed() {
                    launchCreateDocument();
                }
            });
        }
    }

    private void startRestore(Uri restoreUri) {
        // Shows a spinner while the file is read; restoreMessages later swaps it for a horizontal
        // bar.
        if (progressDialog == null) {
            postProgress(true);
        }
        // Reading, deleting and inserting run off the UI thread, so every UI change inside
        // restoreMessages goes through runOnUiThread.
        new Thread(() -> restoreMessages(restoreUri)).start();
    }

    private void chooseRestoreFile() {
        if (AdsApplication.areAdsRemoved()) {
            launchOpenDocument();
        } else {
            AdsApplication.getInstance().showInterstitialAd(this, new AdCallback() {
                @Override
                public void onAdClosed() {
                    launchOpenDocument();
                }
            });
        }
    }

    /**
     * Joins the file's lines, with their line breaks dropped, parses the JSON and rebuilds
     * ContentValues with the SMS provider's address, date, body, type and read columns. Any
     * exception, whether in opening, parsing or inserting, ends in the failure toast.
     */
    private void restoreMessages(Uri restoreUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(restoreUri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder jsonBuilder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                jsonBuilder.append(line);
            }
            reader.close();
            inputStream.close();
            JSONObject backupObject = new JSONObject(jsonBuilder.toString());
            List<Message> backupMessages = Message.fromJsonArray(backupObject.getJSONArray("messages"));
            // Existing SMS are deleted only when the backup holds at least one message. An empty
            // backup leaves the store untouched and still reports the restore as finished.
            if (!backupMessages.isEmpty()) {
                getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
                // Messages are inserted in batches of 50.
                ArrayList<List<ContentValues>> batches = new ArrayList<>();
                ArrayList<ContentValues> currentBatch = new ArrayList<>();
                for (Message message : backupMessages) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("address", message.getPhoneNumber());
                    contentValues.put("date", message.getDate());
                    contentValues.put("body", message.getBody());
                    contentValues.put("type", message.getType());
                    contentValues.put("read", message.getReadState());
                    currentBatch.add(contentValues);
                    if (currentBatch.size() == 50) {
                        // A copy is stored because currentBatch is cleared and reused for the next
                        // batch.
                        batches.add(new ArrayList<>(currentBatch));
                        currentBatch.clear();
                    }
                }
                // Adds the remainder; with 120 messages the batches hold 50, 50 and 20.
                batches.add(new ArrayList<>(currentBatch));
                postProgress(false);
                int batchCount = batches.size();
                for (int index = 0; index < batchCount; index++) {
                    List<ContentValues> batch = batches.get(index);
                    getContentResolver().bulkInsert(Telephony.Sms.CONTENT_URI, batch.toArray(new ContentValues[0]));
                    // Progress is taken before the current batch counts as done. With 3 batches
                    // the bar shows 0, 33 and 66, and the dialog is then dismissed by
                    // postRestoreFinished.
                    int progress = (index * 100) / batchCount;
                    runOnUiThread(() -> progressDialog.setProgress(progress));
                }
            }
            postRestoreFinished();
        } catch (Exception e) {
            e.printStackTrace();
            postRestoreFailed();
        }
    }

    private void exportMessages(ActivityResult result, List<Message> messages) {
        JSONArray backupArray = new JSONArray();
        // A JSONException stops the conversion at that message, but the messages already added are
        // still written.
        try {
            for (Message message : messages) {
                backupArray.put(message.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (backupArray.length() > 0) {
            // The document URI comes from the picker result, which onCreateDocumentResult has
            // already checked is non-null.
            writeBackup(backupArray, result.getData().getData());
            return;
        }
        Toast.makeText(this, "No SMS to backup.", Toast.LENGTH_SHORT).show();
        binding.backupNow.setText(R.string.backup_now);
        binding.backupNow.setEnabled(true);
    }

    private void onCreateDocumentResult(ActivityResult result) {
        // -1 is Activity.RESULT_OK; a cancelled picker or a result with no data does nothing.
        if (result.getResultCode() == -1 && result.getData() != null) {
            SmsProvider.loadAllSms(getContentResolver(), messages -> exportMessages(result, messages));
        }
    }

    private void onOpenDocumentResult(ActivityResult result) {
        if (result.getResultCode() == -1 && result.getData() != null) {
            startRestore(result.getData().getData());
        }
    }

    private void onRestoreClick(View view) {
        chooseRestoreFile();
    }

    private void onBackupClick(View view) {
        startBackup();
    }

    private void showRestoreFailed() {
        progressDialog.dismiss();
        Toast.makeText(this, getString(R.string.restore_failed), Toast.LENGTH_SHORT).show();
    }

    private void showRestoreFinished() {
        progressDialog.dismiss();
        Toast.makeText(this, "Restore finished.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Any open dialog is dismissed first, so switching from spinner to bar never stacks two
     * dialogs. The dialog cannot be cancelled, which keeps the user on the screen until the
     * restore reports back.
     */
    private void showProgress(boolean useLoading) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.please_wait);
        if (useLoading) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void postRestoreFailed() {
        runOnUiThread(() -> showRestoreFailed());
    }

    private void postRestoreFinished() {
        runOnUiThread(() -> showRestoreFinished());
    }

    private void postProgress(boolean useLoading) {
        runOnUiThread(() -> showProgress(useLoading));
    }

    private void launchCreateDocument() {
        // Suggests a name such as backup_1700000000000.json, built from the current time in
        // milliseconds; the user can change it in the picker.
        String fileTitle = "backup_" + System.currentTimeMillis() + ".json";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, fileTitle);
        createDocumentLauncher.launch(intent);
    }

    private void launchOpenDocument() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The extra MIME list limits the picker to generic binary and JSON files, while the broad
        // type keeps both selectable.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/octet-stream", "application/json"});
        openDocumentLauncher.launch(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BackupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Prefs.getInstance().putBoolean("backup_activity_visited", true);
        long lastBackupTimestamp = Prefs.getInstance().getLong("last_backup_date");
        // Only a positive stored time is shown; otherwise the label keeps its layout text.
        if (lastBackupTimestamp > 0) {
            binding.lastBackup.setText(Message.formatTimestamp(lastBackupTimestamp));
        }
        binding.restoreBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestoreClick(v);
            }
        });
        binding.backupNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackupClick(v);
            }
        });
        // Loads a banner into the ad container on every creation of this screen.
        AdsApplication.getInstance().loadBannerAd(findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
