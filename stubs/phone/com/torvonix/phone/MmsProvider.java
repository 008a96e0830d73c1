/*
 * Stand-in for the phone's "mms" content provider (the messaging store is part of the device, not
 * of this app). It keeps the message rows and part rows inserted, and the bytes written to each
 * part in a file of its folder, and prints each insert.
 */
package com.torvonix.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MmsProvider extends ContentProvider {

    /** Where the parts' bytes go: PHONE_MMS, or target/phone/mms. */
    public static File folder = new File(Phone.setting("PHONE_MMS", "target/phone/mms")).getAbsoluteFile();

    public final Map<Long, ContentValues> messages = new LinkedHashMap<Long, ContentValues>();
    public final Map<Long, ContentValues> parts = new LinkedHashMap<Long, ContentValues>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://mms adds a message; content://mms/ID/part adds a part of message ID. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        if (path.isEmpty()) {
            messages.put(id, row);
            System.out.println("mms: message " + id + " " + values);
            return Uri.parse("content://mms/" + id);
        }
        if (path.size() == 2 && path.get(1).equals("part") && messages.containsKey(Long.parseLong(path.get(0)))) {
            row.put("mid", Long.parseLong(path.get(0)));
            row.put("_data", partFile(id).getPath());
            parts.put(id, row);
            System.out.println("mms: part " + id + " " + values + ", bytes in " + partFile(id));
            return Uri.parse("content://mms/part/" + id);
        }
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    public File partFile(long id) {
        return new File(folder, "part-" + id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("part") || !parts.containsKey(Long.parseLong(path.get(1)))) {
            throw new FileNotFoundException("no part at " + uri);
        }
        folder.mkdirs();
        return ParcelFileDescriptor.open(partFile(Long.parseLong(path.get(1))), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
