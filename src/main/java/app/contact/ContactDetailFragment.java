/*
 * Shows one contact, taken from the "id" and "name" arguments, with its distinct phone numbers and
 * buttons to go back, edit or delete. onCreate builds a Contact model from the arguments.
 * onCreateView inflates the layout, binds the buttons and gives the phone list to a
 * PhoneListAdapter. On each resume, the display name and phone numbers are read again from the
 * contacts provider, the list is refilled in place and the adapter is notified. Because of this,
 * changes made in the external editor appear when the fragment comes back to the front.
 */
package app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Contact;
import app.model.PhoneEntry;
import app.ui.PhoneListAdapter;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactDetailFragment extends Fragment {
    private View rootView;
    private Activity activity;
    /**
     * Defaults to -1 when the arguments lack "id", and stays 0 when there are no arguments at all.
     */
    private int contactId;
    private String contactName;
    private Contact contactModel;
    /**
     * Raw list of PhoneEntry, created anew in each bindViews and then cleared and refilled by
     * loadPhoneNumbers.
     */
    private ArrayList phoneNumbers;
    private PhoneListAdapter phoneAdapter;
    private RecyclerView phoneList;
    private TextView nameView;

    private void setupPhoneList() {
        // The name passed here is the one from the arguments, because loadDisplayName only runs
        // later in onResume.
        phoneAdapter = new PhoneListAdapter(activity, phoneNumbers, contactModel.getName());
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        phoneList.setLayoutManager(layoutManager);
        phoneList.setAdapter(phoneAdapter);
    }

    /**
     * Reads the contact's lookup key from its id row, then deletes through the lookup URI. Returns
     * true only when the row exists, its key is non-null and the delete call does not throw. The
     * count of deleted rows is not checked.
     */
    private boolean deleteContact() {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor cursor =
                activity.getContentResolver().query(contactUri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(
                            ContactsContract.Contacts.LOOKUP_KEY));
                    if (lookupKey != null) {
                        Uri uri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                lookupKey);
                        activity.getContentResolver().delete(uri, null, null);
                        return true;
                    }
                } catch (Exception e) {
                    // A failure reading the column or deleting gives false, and the finally block
                    // still closes the cursor.
                    return false;
                }
            }
        } finally {
            if (cursor != null) {
                // Runs on every return path, including the early true and false returns.
                cursor.close();
            }
        }

        return false;
    }

    private void editContact() {
        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        editIntent.setData(uri);
        // The editor result comes back under request code 221. When the editor closes, onResume
        // reloads name and numbers.
        final int PICK_CONTACT_EDIT_REQUEST = 221;

        startActivityForResult(editIntent, PICK_CONTACT_EDIT_REQUEST);
    }

    private void loadDisplayName() {
        // Without the permission, the name from the arguments is kept.
        if (!BasePermissionActivity.hasContactsPermission()) {
            return;
        }

        ContentResolver cr = activity.getContentResolver();

        // The id is concatenated into the selection. For example, 42 gives "_id = 42". With -1 no
        // row matches, so the name stays unchanged.
        String select = ContactsContract.Contacts._ID + " = " + contactId;
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, select, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    try {
                        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        // A null display name is replaced with a fixed placeholder text. If
                        // several rows were returned, the last one would set the name.
                        contactModel.setName(displayName != null ? displayName : "（名前なし）");
                    } catch (Exception e) {
                        // Keep the existing name
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears the list and refills it from the phone rows of contactId. A null cursor, or no
     * contacts permission, leaves the list empty.
     */
    private void loadPhoneNumbers() {
        if (phoneNumbers != null) { phoneNumbers.clear(); }
        if (!BasePermissionActivity.hasContactsPermission()) {
            return;
        }

        ContentResolver cr = activity.getContentResolver();

        // For example, contact 42 selects the data rows whose contact id is 42, one for each
        // stored number.
        String select = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
        Cursor phones =
                cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, select, null, null);
        if (phones == null) {
            return;
        }
        try {
            // getTypeLabel turns TYPE into localized text, or uses the LABEL column for a custom
            // type.
            Resources res = getResources();
            while (phones.moveToNext()) {
                try {
                    PhoneEntry entry = new PhoneEntry();

                    String number = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    entry.setNumber(number == null ? "" : number);
                    entry.setLabel((String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(res,
                            phones.getInt(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)),
                            phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL))));

                    // Skip duplicate phone numbers
                    if (phoneNumbers.isEmpty()) {
                        phoneNumbers.add(entry);
                    } else {
                        // Linear scan with an exact string match. The first occurrence and its
                        // label are kept, so "0901234" after "0901234" is dropped but "090-1234"
                        // is kept as a separate entry.
                        Iterator iterator = phoneNumbers.iterator();
                        boolean isDuplicate = false;
                        while (iterator.hasNext()) {
                            PhoneEntry existingPhone = (PhoneEntry) iterator.next();
                            if (existingPhone.getNumber().equals(number)) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (isDuplicate) {
                            // Skips only this row, and the loop goes on with the next one.
                            continue;
                        }
                        phoneNumbers.add(entry);
                    }
                } catch (Exception e) {
                }
            }
        } finally {
            phones.close();
        }
    }

    private void bindViews() {
        // Captured once per view creation, and used later by the queries, the adapter and the
        // dialog.
        activity = getActivity();
        phoneNumbers = new ArrayList();
        nameView = (TextView) rootView.findViewById(R.id.contactDetailName);
        phoneList = (RecyclerView) rootView.findViewById(R.id.recyclerPhoneNumber);

        View buttonBack = rootView.findViewById(R.id.contactDetailButtonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the fragment is detached there is no manager, so the click does nothing.
                if ( getFragmentManager() == null) {
                    return;
                }

                getFragmentManager().popBackStack();
            }
        });

        View buttonEdit = rootView.findViewById(R.id.contactDetailButtonEdit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editContact();
            }
        });

        View buttonDelete = rootView.findViewById(R.id.contactDetailButtonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. After the delete, whatever its result, it takes the
                // same getFragmentManager().popBackStack() step as the back button when
                // getFragmentManager() is non-null.
                new AlertDialog.Builder(activity)
                        .setMessage("連絡先を削除します。よろしいですか？")
                        .setPositiveButton("削除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete runs on the main thread inside the dialog callback,
                                // and both outcomes are only logged.
                                if (deleteContact()) {
                                    Log.e("ContactDetailFragment", "Your contact deleted");
                                } else {
                                    Log.e("ContactDetailFragment", "Something wrong");
                                }

                                if ( getFragmentManager() == null) {
                                    return;
                                }

                                getFragmentManager().popBackStack();
                            }
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            // The dialog closes itself, and no further action is taken.
                            @Override public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            }
        });
    }

    private void refreshName() {
        // The adapter is null before setupPhoneList has run.
        if (phoneAdapter != null) {
            phoneAdapter.notifyDataSetChanged();
        }
        nameView.setText(contactModel.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {
            // Name and numbers are both reloaded before the views refresh, so one refresh shows
            // both.
            loadDisplayName();
            loadPhoneNumbers();
            refreshName();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            contactId = arguments.getInt("id", -1);
            contactName = arguments.getString("name");
        }
        // The model exists even without arguments, with id 0 and a null name.
        contactModel = new Contact();
        contactModel.setId(contactId);
        contactModel.setName(contactName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_detail_main, container, false);
        bindViews();
        // Must follow bindViews, which sets the activity, the list and the RecyclerView that are
        // used here.
        setupPhoneList();

        return rootView;
    }
}
