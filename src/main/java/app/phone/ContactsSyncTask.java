/*
 * Reads every phone row from the contacts provider on a background thread and registers each
 * number with HomeApplication under its contact id. Rows with an empty id or number, or rows that
 * throw while being read, are skipped, so one bad row does not stop the scan. The cursor is closed
 * on every path.
 */
package app.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fendador.cablemobile.dial3.HomeApplication;

public class ContactsSyncTask extends AsyncTask {

	private final Context context;

	public ContactsSyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null, null, null, null);

		if (cursor == null) return null;

		try {
			if (cursor.moveToFirst()) {
				do {
					try {
						String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
						String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

						if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(phoneNumber)) {

							//  Removes all hyphens and whitespace
							phoneNumber = phoneNumber.replaceAll("-|\\s", "");
							// The stripped form is what gets stored, so "090-1234 5678" is
							// registered as "09012345678".
							HomeApplication.addPhoneContact(phoneNumber, id);
						}
					} catch (Exception ignored) {

					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return null;
	}
}
