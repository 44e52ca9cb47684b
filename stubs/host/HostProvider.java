// Stand-in for the host device's contacts provider ("com.android.contacts") and call-log provider
// ("call_log"), which Robolectric does not have: written from the app's callers (ContactListFragment,
// ContactDetailFragment, CallLogFragment, ContactsSyncTask, MissedCallNotifier, CallHistoryAdapter).
// It serves only the URIs those callers use, from a small SQLite database; like the phone's, it
// refuses to read the contacts without READ_CONTACTS. Register it in a test
// (not in the manifest):
//   ProviderInfo info = new ProviderInfo(); info.authority = "com.android.contacts;call_log";
//   Robolectric.buildContentProvider(HostProvider.class).create(info);
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.UUID;

public class HostProvider extends ContentProvider {
    /** Named, so every HostProvider registered in one run (test or app start) sees the same rows. */
    private static final String DATABASE_NAME = "host_provider.db";

    private static final String CONTACTS_TABLE = "contacts";
    private static final String PHONES_TABLE = "phones";
    /** Phone rows joined with their contact's display_name. */
    private static final String PHONES_VIEW = "phone_view";
    private static final String CALLS_TABLE = "calls";

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int CONTACT_LOOKUP = 3;
    private static final int PHONES = 4;
    private static final int PHONE_LOOKUP = 5;
    private static final int CALLS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
    }

    /** A phone number's digits as compared by phone_lookup: hyphens and spaces removed. */
    private static final String NORMALIZED_NUMBER_SQL = "replace(replace(data1, '-', ''), ' ', '')";

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // As on the phone, reading the contacts needs READ_CONTACTS
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            getContext().enforceCallingOrSelfPermission("android.permission.READ_CONTACTS", null);
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        Uri notificationUri;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                cursor = db.query(CONTACTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
                notificationUri = ContactsContract.Contacts.CONTENT_URI;
                break;
            case CONTACT_ID:
                cursor = db.query(CONTACTS_TABLE, projection,
                        DatabaseUtils.concatenateWhere(ContactsContract.Contacts._ID + " = ?", selection),
                        argsWith(uri.getLastPathSegment(), selectionArgs),
                        null, null, sortOrder);
                notificationUri = ContactsContract.Contacts.CONTENT_URI;
                break;
            case PHONES:
                cursor = db.query(PHONES_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
                notificationUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                break;
            case PHONE_LOOKUP: {
                String[] columns = projection != null ? projection : new String[] {
                        ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
                // Numbers match here only exactly, once hyphens and spaces are gone; the phone's
                // lookup also matches other forms of one number, such as with or without a country
                // code.
                String where = ContactsContract.Contacts._ID + " IN (SELECT contact_id FROM " + PHONES_TABLE
                        + " WHERE " + NORMALIZED_NUMBER_SQL + " = ?)";
                cursor = db.query(CONTACTS_TABLE, columns,
                        DatabaseUtils.concatenateWhere(where, selection),
                        argsWith(normalizeNumber(uri.getLastPathSegment()), selectionArgs),
                        null, null, sortOrder);
                notificationUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
                break;
            }
            case CALLS:
                cursor = db.query(CALLS_TABLE, projection, selection, selectionArgs, null, null,
                        sortOrder != null ? sortOrder : CallLog.Calls.DEFAULT_SORT_ORDER);
                notificationUri = CallLog.Calls.CONTENT_URI;
                break;
            default:
                throw unknownUri(uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the phone's providers return a MIME type for each URI, a directory or
        // item type of contacts or calls.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No permission is checked on any write, nor on reading calls; the phone's providers
        // require WRITE_CONTACTS for contact writes and READ_CALL_LOG or WRITE_CALL_LOG for the
        // call log.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
        switch (MATCHER.match(uri)) {
            case CONTACTS: {
                // The phone's provider refuses inserts on the contacts URI, since it builds those
                // rows from raw contacts; here the row goes in directly, with a random lookup key
                // if none was given.
                if (row.getAsString(ContactsContract.Contacts.LOOKUP_KEY) == null) {
                    row.put(ContactsContract.Contacts.LOOKUP_KEY, UUID.randomUUID().toString());
                }
                long id = db.insertOrThrow(CONTACTS_TABLE, ContactsContract.Contacts.DISPLAY_NAME, row);
                notifyContactsChanged();
                return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            }
            case PHONES: {
                long id = db.insertOrThrow(PHONES_TABLE, ContactsContract.CommonDataKinds.Phone.NUMBER, row);
                notifyContactsChanged();
                return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
            }
            case CALLS: {
                long id = db.insertOrThrow(CALLS_TABLE, CallLog.Calls.NUMBER, row);
                notifyCallsChanged();
                return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
            }
            default:
                throw unknownUri(uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACT_LOOKUP: {
                // Deletes the contact with this lookup key (narrowed by any selection) and its phones.
                String where = DatabaseUtils.concatenateWhere(ContactsContract.Contacts.LOOKUP_KEY + " = ?", selection);
                String[] args = argsWith(uri.getLastPathSegment(), selectionArgs);
                int count;
                db.beginTransaction();
                try {
                    db.delete(PHONES_TABLE,
                            "contact_id IN (SELECT " + ContactsContract.Contacts._ID + " FROM " + CONTACTS_TABLE + " WHERE " + where + ")",
                            args);
                    count = db.delete(CONTACTS_TABLE, where, args);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (count > 0) {
                    notifyContactsChanged();
                }
                return count;
            }
            case CALLS: {
                int count = db.delete(CALLS_TABLE, selection, selectionArgs);
                if (count > 0) {
                    notifyCallsChanged();
                }
                return count;
            }
            default:
                throw unknownUri(uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The phone's contacts provider also accepts updates and deletes on a contact's id URI,
        // which throw IllegalArgumentException in this stub.
        if (MATCHER.match(uri) != CALLS) {
            throw unknownUri(uri);
        }
        int count = helper.getWritableDatabase().update(CALLS_TABLE, values, selection, selectionArgs);
        if (count > 0) {
            notifyCallsChanged();
        }
        return count;
    }

    /** The URI's own argument followed by the caller's selection arguments, if any. */
    private static String[] argsWith(String first, String[] selectionArgs) {
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[1 + extra];
        args[0] = first;
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    private static String normalizeNumber(String number) {
        return number == null ? "" : number.replace("-", "").replace(" ", "");
    }

    private static IllegalArgumentException unknownUri(Uri uri) {
        return new IllegalArgumentException("Unknown URI for this operation: " + uri);
    }

    /** Contacts, phones and phone lookups all read the contact rows, so all three are told. */
    private void notifyContactsChanged() {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        resolver.notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
        resolver.notifyChange(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, null);
    }

    private void notifyCallsChanged() {
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CONTACTS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "display_name TEXT, "
                    + "phonetic_name TEXT, "
                    + "lookup TEXT)");
            // data1 = number, data2 = type, data3 = label, as in ContactsContract.CommonDataKinds.Phone.
            db.execSQL("CREATE TABLE " + PHONES_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "contact_id INTEGER, "
                    + "data1 TEXT, "
                    + "data2 INTEGER, "
                    + "data3 TEXT)");
            db.execSQL("CREATE VIEW " + PHONES_VIEW + " AS SELECT "
                    + "p._id AS _id, p.contact_id AS contact_id, p.data1 AS data1, p.data2 AS data2, "
                    + "p.data3 AS data3, c.display_name AS display_name "
                    + "FROM " + PHONES_TABLE + " p LEFT JOIN " + CONTACTS_TABLE + " c ON c._id = p.contact_id");
            db.execSQL("CREATE TABLE " + CALLS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "number TEXT, "
                    + "date INTEGER, "
                    + "duration INTEGER, "
                    + "type INTEGER, "
                    + "new INTEGER DEFAULT 1, "
                    + "name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
