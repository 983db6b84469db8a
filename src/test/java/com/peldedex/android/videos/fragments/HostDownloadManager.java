package com.peldedex.android.videos.fragments;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Completes Robolectric's DownloadManager where the app needs a device's: its query cursor walks
 * both ways (isAfterLast), keeps only the statuses the query filters by, and holds the local file
 * name and the last-modified time; and a request for a public directory goes where it goes on a
 * device for an app that targets API 22, external storage + the directory.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP});
        Cursor all = super.query(query);
        while (all.moveToNext()) {
            ShadowRequest r = Shadow.extract(getRequest(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID))));
            if (statuses == null || (r.getStatus() & statuses) != 0) {
                rows.addRow(new Object[] {r.getId(), r.getTitle(), r.getStatus(), r.getDestination().getPath(),
                        r.getBytesSoFar(), r.getTotalSize(), System.currentTimeMillis()});
            }
        }
        all.close();
        return rows;
    }

    @Implements(DownloadManager.Request.class)
    public static class HostRequest extends ShadowRequest {
        @RealObject private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }
}
