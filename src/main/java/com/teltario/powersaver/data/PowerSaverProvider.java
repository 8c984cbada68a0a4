/*
 * Exposes four SQLite tables (configs, apps, service_state, common) as content URIs under one
 * authority, using a database taken from dbHelper on every call. Each entry point first turns the
 * URI into a match code through matchUri. Unknown URIs throw an exception, which each caller logs
 * and rethrows. The code then picks the table, and for URIs that carry an id it adds an _id filter
 * taken from the second path segment. Writes that change rows notify observers, and query cursors
 * watch the request URI. onCreate must run before any other call, because every call uses
 * dbHelper.
 */
package com.teltario.powersaver.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.powersaver.util.Logging;

public class PowerSaverProvider extends ContentProvider {
    private static final String TAG = PowerSaverProvider.class.getSimpleName();

    // Match codes: 0/1 configs, 2/3 apps, 4/5 service_state, 6/7 common (odd codes carry an id)
    private static UriMatcher uriMatcher;
    static {
        // With NO_MATCH as the root code, match() returns a negative value for any URI that was
        // not registered, and matchUri turns that into an exception.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each table gets a collection path and a '#' path. The '#' wildcard matches only a
        // numeric segment, so configs/12 gives code 1 but configs/abc gives no match.
        uriMatcher.addURI("com.teltario.powersaver",
                "configs",
                0);
        uriMatcher.addURI("com.teltario.powersaver",
                "configs/#",
                1);
        uriMatcher.addURI("com.teltario.powersaver",
                "apps",
                2);
        uriMatcher.addURI("com.teltario.powersaver",
                "apps/#",
                3);
        uriMatcher.addURI("com.teltario.powersaver",
                "service_state",
                4);
        uriMatcher.addURI("com.teltario.powersaver",
                "service_state/#",
                5);
        uriMatcher.addURI("com.teltario.powersaver",
                "common",
                6);
        uriMatcher.addURI("com.teltario.powersaver",
                "common/#",
                7);

    }

    /**
     * Created in onCreate and shared by all operations; it is null until onCreate has run.
     */
    private PowerSaverDBHelper dbHelper;

    /**
     * The error argument is only a label for the verbose log, such as "delete" or "query". On
     * success the method returns a code from 0 to 7.
     */
    private static int matchUri(
            final Uri uri,
            final String error) {

        final int match = uriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        Logging.verbose(TAG, error + ": uri=" + uri + ", match is " + match);
        return match;
    }

    /**
     * Joins the URI id with the caller's selection. For example, id "5" and selection "name=?"
     * give "_id=5 AND (name=?)", and the parentheses keep an OR in the selection from escaping the
     * id filter. A null selection gives just "_id=5".
     */
    private String buildIdSelection(String id,
            String selection) {
        final StringBuilder sb = new StringBuilder();
        sb.append("_id=").append(id);

        if (selection != null) {
            sb.append(" AND (")
                    .append(selection)
                    .append(')');
        }

        return sb.toString();
    }

    /**
     * Refuses the configs and service_state URIs without deleting anything and returns -1 for
     * them. Otherwise it returns the number of rows removed.
     */
    @Override
    public int delete(Uri uri, String where,
            String[] whereArgs) {
        final int match;
        try {
            match = matchUri(uri, "delete");
        } catch (IllegalArgumentException ex) {
            Logging.warn(TAG, "Incorrect uri for delete: " + ex.getMessage());
            throw ex;
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // -1 stays for codes 0, 1, 4 and 5. Because it is never above 0, no notification is sent
        // for a refused delete.
        int count = -1;
        switch (match) {
            case 4:
            case 5: {
                Logging.warn(TAG, "Do not allow to delete PowerSaving table");
                break;
            }

            case 1: {
                Logging.warn(TAG, "Do not allow to delete PowerSaving table");
                break;
            }

            // A null where removes every row of apps, and SQLiteDatabase.delete returns how many
            // rows went.
            case 2: {
                count = db.delete("apps",
                        where,
                        whereArgs);
                break;
            }

            case 3: {
                // Segment 0 is the table name and segment 1 is the numeric id that the '#' pattern
                // requires; for example, apps/12 gives "12".
                String id = uri.getPathSegments().get(1);
                // Here a where that is null or empty is dropped, which leaves just _id=id. Any
                // other where is ANDed in parentheses.
                count = db.delete("apps",
                        "_id=" + id
                        + (!TextUtils.isEmpty(where)
                                ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            }

            case 0: {
                Logging.warn(TAG, "Do not allow to delete PowerSaving table");
                break;
            }

            case 6: {
                count = db.delete("common",
                        where,
                        whereArgs);
                break;
            }

            case 7: {
                String id = uri.getPathSegments().get(1);
                count = db.delete(
                        "common", "_id=" + id
                                + (!TextUtils.isEmpty(where)
                                        ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            }
        }

        // Observers of the request URI hear only about real removals; a zero count or a refusal
        // sends nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only collection URIs insert. The result is the request URI with the new row id appended; for
     * example, apps with id 7 gives .../apps/7. It returns null for URIs that carry an id and when
     * SQLite reports failure.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match;
        try {
            match = matchUri(uri, "insert");
        } catch (IllegalArgumentException ex) {
            Logging.warn(TAG, "Incorrect uri for insert: " + ex.getMessage());
            throw ex;
        }

        // The caller's values are copied, or an empty set is used when they are null. In the empty
        // case, the "_id" nullColumnHack lets SQLite still build a valid INSERT by writing NULL
        // into _id.
        ContentValues valuesCopy;
        if (values != null) {
            valuesCopy = new ContentValues(values);
        } else {
            valuesCopy = new ContentValues();
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        Uri ret = null;
        // -1 stays for URIs that carry an id and is also what db.insert returns on failure, so one
        // check covers both cases.
        long id = -1;
        switch (match) {
            case 4: {
                id = db.insert("service_state",
                        "_id", valuesCopy);
                ret = ContentUris.withAppendedId(uri, id);
                break;
            }

            case 0: {
                id = db.insert("configs",
                        "_id", valuesCopy);
                ret = ContentUris.withAppendedId(uri, id);
                break;
            }

            case 2: {
                id = db.insert("apps",
                        "_id", valuesCopy);
                ret = ContentUris.withAppendedId(uri, id);
                break;
            }

            case 6: {
                id = db.insert("common",
                        "_id", valuesCopy);
                ret = ContentUris.withAppendedId(uri, id);
                break;
            }

            case 5:
            case 1:
            case 3:
            case 7: {
                // Should not call directly with the ID
                Logging.warn(TAG, "Should not use insert with given id");
                break;
            }
        }

        // Notifies the new row's URI, not the collection URI that the caller passed in.
        if (id > -1) {
            getContext().getContentResolver().notifyChange(ret, null);
        }

        return id > -1 ? ret : null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new PowerSaverDBHelper(getContext());
        return true;
    }

    /**
     * URIs that carry an id narrow the builder with appendWhere, and the query ANDs that with the
     * caller's selection. groupBy and having are always null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        final int match;
        try {
            match = matchUri(uri, "query");
        } catch (IllegalArgumentException ex) {
            Logging.warn(TAG, "Incorrect uri for query: " + ex.getMessage());
            throw ex;
        }

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
            case 4: {
                qb.setTables("service_state");
                break;
            }

            case 5: {
                qb.setTables("service_state");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            }

            case 0: {
                qb.setTables("configs");
                break;
            }

            case 1: {
                qb.setTables("configs");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            }

            case 2: {
                qb.setTables("apps");
                break;
            }

            case 3: {
                qb.setTables("apps");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            }

            case 6: {
                qb.setTables("common");
                break;
            }

            case 7: {
                qb.setTables("common");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Do the query
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registering the request URI lets the cursor observe the notifyChange calls that update
        // and delete send for that same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Unlike delete, all four tables accept updates, including configs and service_state. URIs
     * that carry an id combine the id and the where clause through buildIdSelection. The method
     * returns the count of changed rows.
     */
    @Override
    public int update(Uri uri, ContentValues values,
            String where, String[] whereArgs) {
        final int match;
        try {
            match = matchUri(uri, "update");
        } catch (IllegalArgumentException ex) {
            Logging.warn(TAG, "Incorrect uri for update: " + ex.getMessage());
            throw ex;
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // All eight match codes have a case and default throws, so every return value comes from
        // db.update.
        int count = -1;
        switch (match) {
            case 4: {
                count = db.update("service_state", values,
                        where, whereArgs);
                break;
            }

            case 5: {
                String id = uri.getPathSegments().get(1);
                count = db.update("service_state", values,
                        buildIdSelection(id, where), whereArgs);
                break;
            }

            case 0: {
                count = db.update("configs", values,
                        where, whereArgs);
                break;
            }

            case 1: {
                String id = uri.getPathSegments().get(1);
                count = db.update("configs", values,
                        buildIdSelection(id, where), whereArgs);
                break;
            }

            case 2: {
                count = db.update("apps", values,
                        where, whereArgs);
                break;
            }

            case 3: {
                String id = uri.getPathSegments().get(1);
                count = db.update("apps", values,
                        buildIdSelection(id, where), whereArgs);
                break;
            }

            case 6: {
                count = db.update("common", values,
                        where, whereArgs);
                break;
            }

            case 7: {
                String id = uri.getPathSegments().get(1);
                count = db.update("common", values,
                        buildIdSelection(id, where), whereArgs);
                break;
            }

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

}
