/*
 * Wraps the platform DownloadManager in a single shared instance that queues content files for
 * download, queries their state and listens for download-complete broadcasts. init must run before
 * addToDownloadQueue, removeFromDownloadQueue or isDownloading, because only init and the
 * context-taking query create the manager. addToDownloadQueue keeps the last queued item in shared
 * state and writes the system's download id back into it. isDownloading scans the system's
 * download table for a file name.
 */
package com.peldedex.android.videos.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.peldedex.android.videos.model.Content;
import com.peldedex.android.videos.receivers.DownloadReceiver;

public enum ContentDownloadManager {

    /**
     * The one enum constant holds the fields below, so every caller shares one manager, one
     * receiver and one last-queued item.
     */
    INSTANCE;

    private DownloadManager manager;
    private DownloadReceiver downloadComplete;
    /**
     * Last item passed to addToDownloadQueue; each call overwrites it.
     */
    private Content content;

    /**
     * Only the first call, while the manager is still null, does any work; later calls register no
     * receiver even when regReceiver is true. The service is looked up through the application
     * context rather than the given one.
     */
    public void init(Context context, boolean regReceiver) {
        if (manager == null) {
            manager = (DownloadManager) context.getApplicationContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            if (regReceiver) {
                registerReceivers(context);
            }
        }
    }

    /**
     * Each call builds a new DownloadReceiver and replaces the stored reference before registering
     * it for download-complete broadcasts.
     */
    public void registerReceivers(Context context) {

        downloadComplete = new DownloadReceiver();

        try {
            context.registerReceiver(
                    downloadComplete,
                    new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE
                    )
            );
        } catch (Exception e) {
            e.printStackTrace();

            // It may be that the receiver has already been registered
            try {
                // If the first registration throws, the new receiver is unregistered and
                // registered again; if that also throws, the error is dropped.
                context.unregisterReceiver(downloadComplete);
                context.registerReceiver(
                        downloadComplete,
                        new IntentFilter(
                                DownloadManager.ACTION_DOWNLOAD_COMPLETE
                        )
                );
            } catch (Exception ignored) {
                // Second attempt failed; the receiver stays unregistered
            }
        }
    }

    /**
     * With no context, this overload throws when neither init nor the other query overload has
     * created the manager.
     */
    public Cursor query(DownloadManager.Query query) throws Exception {
        return query(null, query);
    }

    /**
     * A context lets this overload create the manager lazily, so a status query can run before
     * init.
     */
    public Cursor query(Context context, DownloadManager.Query query) throws Exception {
        if (manager == null) {
            if (context == null) {
                throw new Exception("ContentDownloadManager never initialized");
            }
            manager = (DownloadManager) context.getApplicationContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return manager.query(query);
    }

    /**
     * The item must be non-null, since its title and description are read before the
     * initialization check. The file goes under a fixed directory in public external storage with
     * fileName as its name, and the request is listed in the system downloads screen. Returns the
     * id from enqueue, which is also stored in item.downloadId.
     */
    public long addToDownloadQueue(String path, String fileName, Content item)
            throws Exception {

        content = item;
        String title = content.getTitle();
        String description = content.getDescription();

        if (manager == null) {
            throw new Exception("ContentDownloadManager never initialized");
        }

        Uri uri = Uri.parse(path);

        DownloadManager.Request req = new DownloadManager.Request(uri);

        // OR-ing the two network bits lets the download use either Wi-Fi or mobile data, while
        // roaming stays disallowed below.
        int flag = 0;
        flag |= DownloadManager.Request.NETWORK_WIFI;
        flag |= DownloadManager.Request.NETWORK_MOBILE;

        req.setAllowedNetworkTypes(flag)
                .setTitle(title)
                .setDescription(description)
                .setVisibleInDownloadsUi(true)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalPublicDir(
                        "TubeVideos",
                        fileName
                );

        if (Android.isHoneycomb()) {
            req.allowScanningByMediaScanner();
        }

        // The Honeycomb check is tried before the Gingerbread one, so at most one of the two
        // notification settings is applied.
        if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
        } else if (Android.isAPI(Build.VERSION_CODES.GINGERBREAD)) {
            req.setShowRunningNotification(true);
        }

        long id = manager.enqueue(req);
        content.downloadId = id;

        return content.downloadId;
    }

    public void removeFromDownloadQueue(long id) {
        manager.remove(id);
    }

    /**
     * Uses the manager created by init. Returns true as soon as any scanned row matches, but the
     * loop still runs to the end. A null file always gives false.
     */
    public boolean isDownloading(Context context, String file) {
        boolean bool = false;
        DownloadManager.Query query = new DownloadManager.Query();
        // The status bits are OR-ed, so paused, pending, running and finished downloads all count,
        // and failed ones are never matched.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_PENDING |
                DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_SUCCESSFUL);
        Cursor cursor = manager.query(query);

        if (Android.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
            // On this branch the local file name column is compared by suffix with a leading
            // slash. For example, "a.mp4" matches "/x/a.mp4" but not "/x/ba.mp4". String.valueOf
            // turns a null column value into "null" instead of throwing.
            int column_Index = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if (file != null && String.valueOf(cursor.getString(column_Index)).endsWith("/" + file)) {
                    bool = true;
                }
            }
        } else {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String path = Uri.parse(
                        cursor.getString(
                                cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        )
                ).getLastPathSegment();

                if (file != null && file.equals(path)) {
                    bool = true;
                }
            }
        }
        // The cursor is closed on both branches before the result is returned.
        cursor.close();
        return bool;
    }
}
