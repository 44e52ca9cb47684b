/*
 * Lists the device call log, either every call or only missed calls, depending on callType.
 * onResume checks the call-log permission each time. With it, the list is shown and loader 0 is
 * started; without it, an empty view is shown and a tap on it requests the permission. Each loaded
 * cursor is swapped into a CallHistoryAdapter and decides whether the dial link is visible. The
 * inflated root view is stored in HomeApplication's shared current-view slot and read back from
 * there. updateCallIcons repaints the visible rows' action button according to
 * CallHistoryAdapter.mode.
 */
package app.contact;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.ui.CallHistoryAdapter;

import com.fendador.cablemobile.dial3.HomeApplication;
import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;

public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView listView;
    private TextView emptyView;
    private CallHistoryAdapter callAdapter;
    /**
     * A value of 0 loads every call, and any other value loads only missed calls (see
     * onCreateLoader). It must be set before the loader is created; after a change, restartLoader
     * makes the new value take effect.
     */
    private int callType;

    public void setCallType(int type) {
        callType = type;
    }

    /**
     * Requests the permission with request code 1 only when it is not already held, so tapping
     * after a grant does nothing.
     */
    private static void onEmptyViewClicked(View view) {
        if (!BasePermissionActivity.hasCallLogPermission()) {
            BasePermissionActivity.requestCallLogPermission(1);
        }
    }

    /**
     * Before onCreateView runs, listView is still null. The resulting exception is swallowed, so
     * the call does nothing.
     */
    public void scrollToTop() {
        try {
            listView.smoothScrollToPosition(0);
        } catch (Exception e) {
            // There is no list
        }
    }

    /**
     * The link in this fragment's own view is shown only when the cursor has no rows.
     */
    public void handleLoadedCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter receives the cursor before the link visibility is chosen from its row count.
        updateAdapter(cursor);

        if (cursor.getCount() > 0) {
            getView().findViewById(R.id.linkCallFromDialState).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.linkCallFromDialState).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restarts only when getActivity() is non-null and the call-log permission is held.
     */
    public void restartLoader() {
        if (getActivity() != null && BasePermissionActivity.hasCallLogPermission()) {
            // Id 0 is the same id onResume passes to initLoader. This discards that loader and
            // runs onCreateLoader again with the current callType.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every row of the call log is returned, in the provider's default order.
        if(callType == 0) {
            return new CursorLoader(getActivity(), CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        }

        // The selection text comes from a string resource and gets one argument, the missed-call
        // type constant as a decimal string. The text must therefore contain one "?" placeholder.
        return new CursorLoader(getActivity(), CallLog.Calls.CONTENT_URI, null, getString(R.string.is_missed_call_query), new String[] {
                Integer.toString(CallLog.Calls.MISSED_TYPE)
        }, CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadedCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter release the cursor that the loader is about to close.
        // updateAdapter skips the change notification in this case.
        updateAdapter(null);
    }

    /**
     * Does nothing until onCreateView has built the adapter.
     */
    public void updateAdapter(Cursor cursor) {
        if (callAdapter != null) {
            callAdapter.swapCursor(cursor);
            if (cursor != null) {
                callAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every lookup below reads the root back from HomeApplication, so it must be stored before
        // they run.
        HomeApplication.setCurrentView(inflater.inflate(R.layout.call_log_main, container, false));

        listView = (ListView) HomeApplication.getCurrentView().findViewById(android.R.id.list);
        // The adapter starts without a cursor, and rows arrive through onLoadFinished.
        callAdapter = new CallHistoryAdapter(getActivity(), null, true);
        listView.setAdapter(callAdapter);
        emptyView = (TextView) HomeApplication.getCurrentView().findViewById(R.id.linkEmptyCallLog);
        emptyView.setOnClickListener(view -> onEmptyViewClicked(view));

        return HomeApplication.getCurrentView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a permission granted in the meantime brings the list back.
        if (BasePermissionActivity.hasCallLogPermission()) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // If loader 0 already exists, initLoader reuses it instead of querying again.
            getLoaderManager().initLoader(0, null, this);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void updateCallIcons() {
        // Walks only the rows currently attached as children of the list, that is, the visible
        // ones. Each row's tag must be a CallHistoryAdapter.ViewHolder.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            CallHistoryAdapter.ViewHolder holder = (CallHistoryAdapter.ViewHolder) view.getTag();

            // In mode 0, outgoing and incoming rows get their direction icon and other call types
            // are left unchanged. In mode 1, every visible row gets the disabled icon. Any other
            // mode changes nothing.
            if(CallHistoryAdapter.mode == 0) {
                if(holder.callType == CallLog.Calls.OUTGOING_TYPE) {
                    holder.actionButton.setImageResource(R.drawable.ic_icall_out);
                } else if(holder.callType == CallLog.Calls.INCOMING_TYPE) {
                    holder.actionButton.setImageResource(R.drawable.ic_icall_in);
                }
            } else if(CallHistoryAdapter.mode == 1) {
                holder.actionButton.setImageResource(R.drawable.ic_phone_disabled_24dp);
            }
        }
    }
}
