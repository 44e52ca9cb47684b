package app.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.phone.PhoneNumberFormatter;

import com.fendador.cablemobile.dial3.HomeApplication;
import com.fendador.cablemobile.dial3.R;

/**
 * What one row of the call log shows: name or number, date and time, the call type's icon and
 * colour, and whether the number can be added to or edited in the contacts.
 */
public class CallLogEntry {
    private long callId;
    private String number;
    private String cachedName;
    private long date;
    private int type;

    public static CallLogEntry fromCursor(Context context, Cursor cursor) {
        CallLogEntry entry = new CallLogEntry();
        entry.callId = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls._ID));
        entry.number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
        entry.cachedName = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
        entry.date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
        entry.type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
        return entry;
    }

    public long getCallId() {
        return callId;
    }

    public String getNumber() {
        return number == null ? "" : number;
    }

    public String getName() {
        if (!TextUtils.isEmpty(cachedName)) {
            return cachedName;
        }
        return PhoneNumberFormatter.formatPhoneNumber(getNumber(), true);
    }

    public String getSubtitle(Context context) {
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public int getIconResource() {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                return R.drawable.ic_icall_in;
            case CallLog.Calls.OUTGOING_TYPE:
                return R.drawable.ic_icall_out;
            case CallLog.Calls.MISSED_TYPE:
                return R.drawable.ic_call_missed;
            default:
                return R.drawable.ic_phone_disabled_24dp;
        }
    }

    public int getTextColor() {
        return type == CallLog.Calls.MISSED_TYPE ? Color.RED : Color.BLACK;
    }

    /**
     * 0: no number, so no contact action; 1: the number is a contact's (edit); 2: unknown (add).
     */
    public int getContactState() {
        if (getNumber().isEmpty()) {
            return 0;
        }
        return getContactKey() != null ? 1 : 2;
    }

    public long getContactId() {
        String id = getContactKey();
        return id == null ? -1 : Long.parseLong(id);
    }

    // ContactsSyncTask stores the numbers without hyphens and whitespace
    private String getContactKey() {
        return HomeApplication.getPhoneContact(getNumber().replaceAll("-|\\s", ""));
    }
}
