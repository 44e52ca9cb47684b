package com.fendador.cablemobile.dial3;

import android.app.Application;
import android.view.View;

import app.contact.CallLogFragment;
import app.contact.ContactListFragment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application. It holds what the screens share: the two call-log lists, the view of the list
 * inflated last, the contact list, and the numbers of the contacts with their contact ids.
 */
public class HomeApplication extends Application {
    private static HomeApplication instance;
    // Filled by ContactsSyncTask off the main thread, read by the call-log rows
    private static final Map<String, String> phoneContacts = new ConcurrentHashMap<>();
    private static CallLogFragment allCallsFragment;
    private static CallLogFragment missedCallsFragment;
    private static View currentView;
    private static ContactListFragment contactListFragment;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static HomeApplication getInstance() {
        return instance;
    }

    public static void addPhoneContact(String number, String contactId) {
        phoneContacts.put(number, contactId);
    }

    public static String getPhoneContact(String number) {
        return phoneContacts.get(number);
    }

    public static CallLogFragment getAllCallsFragment() {
        return allCallsFragment;
    }

    public static void setAllCallsFragment(CallLogFragment fragment) {
        allCallsFragment = fragment;
    }

    public static CallLogFragment getMissedCallsFragment() {
        return missedCallsFragment;
    }

    public static void setMissedCallsFragment(CallLogFragment fragment) {
        missedCallsFragment = fragment;
    }

    public static View getCurrentView() {
        return currentView;
    }

    public static void setCurrentView(View view) {
        currentView = view;
    }

    public static void setContactListFragment(ContactListFragment fragment) {
        contactListFragment = fragment;
    }
}
