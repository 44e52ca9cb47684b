/*
 * Binds each call-log cursor row to a list item whose behaviour depends on the static mode shared
 * by every instance. In mode 0, tapping the row places a call and a side button adds or edits a
 * contact. In mode 1, the side button slides the row out and deletes that call-log entry. newView
 * inflates a row and stores a ViewHolder in its tag, and bindView reads that holder back, so
 * bindView relies on newView having built the view. Every bind replaces the listeners, so each one
 * captures the entry of the row currently shown. getCount caps how many cursor rows appear.
 */
package app.ui;

import app.model.CallLogEntry;
import app.phone.AnalyticsTracker;
import app.phone.PhoneNumberFormatter;
import app.phone.Preferences;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;
import com.fendador.cablemobile.dial3.activity.MainActivity;

public class CallHistoryAdapter  extends CursorAdapter
{
    /**
     * Taken from the activity's layout inflater service; newView builds rows with it and the
     * delete handler uses its context for the permission check.
     */
    private LayoutInflater inflater = null;
    /**
     * Stays null unless the constructor received a MainActivity; the click handlers then skip
     * launching intents through it.
     */
    private MainActivity activity = null;
    /**
     * Static, so switching it affects every adapter instance; rows only pick up a change when they
     * are bound again, for example after notifyDataSetChanged.
     */
    public static int mode = 0;//0は通常モード 1は削除モード

    public CallHistoryAdapter(Activity activity, Cursor cursor, boolean autoRequery)
    {
        super(activity.getBaseContext(), cursor, autoRequery);
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(activity instanceof MainActivity)
            this.activity = (MainActivity)activity;
    }

    public void bindView(View view, Context context, Cursor cursor)
    {
        // Builds a fresh CallLogEntry from the cursor's current row; the listeners below close
        // over this object rather than the cursor, so they still refer to this row after the
        // cursor moves on.
        final CallLogEntry entry = CallLogEntry.fromCursor(context, cursor);
        ViewHolder holder = (ViewHolder)view.getTag();
        // Stored on the holder so the button choice below reads it from there.
        holder.callType = entry.getContactState();
        holder.subtitleView.setText(entry.getSubtitle(context));
        holder.iconView.setImageResource(entry.getIconResource());
        holder.titleView.setText(entry.getName());
        holder.titleView.setTextColor(entry.getTextColor());
        // Reused by both mode branches to receive the resource id of a theme attribute.
        TypedValue typedvalue = new TypedValue();
        try
        {
            switch (mode)
            {
                case 0:
                {
                    // Resolves the theme's selectable-item background so the row shows touch
                    // feedback while it is clickable.
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedvalue, true);
                    holder.rowLayout.setBackgroundResource(typedvalue.resourceId);
                    holder.rowLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AnalyticsTracker.recordEvent("発着信履歴画面", "発着信履歴", "発信");
                            // The raw number passes first through stripCountryPrefix and then
                            // through formatWithLocalPrefix before it becomes the tel: URI.
                            String number = PhoneNumberFormatter.formatWithLocalPrefix(PhoneNumberFormatter.stripCountryPrefix(entry.getNumber()), true);
                            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // When the call_dialog preference is on, the intent goes to the
                            // confirmation dialog instead of being started here. The row's own
                            // context is cast to Activity for that call, so rows must be inflated
                            // from an Activity context.
                            if (Preferences.getBoolean("call_dialog"))
                            {
                                BasePermissionActivity.showStationConfirmDialog((Activity) view.getContext(), intent, number, entry.getName());
                            }
                            else {
                                if (CallHistoryAdapter.this.activity == null) {
                                    return;
                                }
                                // Without phone permission nothing is dialed; a permission request
                                // with code 1 is issued instead, and the user has to tap again
                                // after granting.
                                if (BasePermissionActivity.hasPhonePermission()) {
                                    CallHistoryAdapter.this.activity.startActivity(intent);
                                } else {
                                    BasePermissionActivity.requestAllPermissions(1);
                                }
                            }
                        }
                    });

                    // callType 0 hides the button but keeps its space (INVISIBLE) and clears the
                    // listener, so a recycled row cannot fire a handler left over from an earlier
                    // entry.
                    if (holder.callType == 0)
                    {
                        holder.actionButton.setVisibility(View.INVISIBLE);
                        holder.actionButton.setOnClickListener(null);
                    }
                    else if (holder.callType == 2)
                    {
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.setImageResource(R.drawable.ic_add_contact);
                        holder.actionButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                AnalyticsTracker.recordEvent("発着信履歴画面","連絡先","登録");
                                if (activity != null)
                                {
                                    // Opens the system insert-contact screen for a raw contact,
                                    // with the number prefilled after stripCountryPrefix; the
                                    // result returns to the activity under request code 211.
                                    Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                                    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, PhoneNumberFormatter.stripCountryPrefix(entry.getNumber()));
                                    activity.startActivityForResult(intent, 211);
                                }
                            }
                        });
                    }
                    else if (holder.callType == 1)
                    {
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.setImageResource(R.drawable.ic_update_contact);
                        holder.actionButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                AnalyticsTracker.recordEvent("発着信履歴画面","連絡先","編集");
                                if (activity != null)
                                {
                                    Intent intent = new Intent(Intent.ACTION_EDIT);
                                    intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entry.getContactId()));
                                    activity.startActivityForResult(intent, 221);
                                }
                            }
                        });
                    }
                    break;
                }
                case 1:
                {
                    // In delete mode the row background comes from the stateNotNeeded theme
                    // attribute and the row stops being clickable, so only the delete button
                    // reacts to taps.
                    context.getTheme().resolveAttribute(android.R.attr.stateNotNeeded, typedvalue, true);
                    holder.rowLayout.setBackgroundResource(typedvalue.resourceId);
                    holder.rowLayout.setClickable(false);
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setImageResource(R.drawable.ic_delete_contact);
                    holder.actionButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Deletion waits until the push_left animation ends, so the row
                            // visibly slides away before its call-log record is removed.
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_left);
                            animation.setAnimationListener(new Animation.AnimationListener()
                            {// Animation開始、終了時
                                @Override
                                public void onAnimationStart(Animation animation)
                                {

                                }
                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                        // WRITE_CALL_LOG is checked at animation end, not at tap
                                        // time. If it is denied, permissions are requested with
                                        // code 3 and nothing is deleted, even though the row has
                                        // already animated.
                                        if (ContextCompat.checkSelfPermission(inflater.getContext(), Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                                        {
                                            BasePermissionActivity.requestAllPermissions(3);
                                        }
                                        else
                                        {
                                            ContentResolver cr = context.getContentResolver();
                                            // Deletes exactly one call-log record, matched on _ID
                                            // against the entry's call id passed as a selection
                                            // argument; call id 57 gives selection "_id=?" with
                                            // argument "57".
                                            cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[]{String.valueOf(entry.getCallId())});
                                        }
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                            // The animation runs on the whole row view passed into bindView, not
                            // on the tapped button.
                            view.setAnimation(animation);
                            view.startAnimation(animation);
                        }
                    });
                    break;
                }
            }
        }
        catch(IndexOutOfBoundsException e)  // the row is left as it is
        {
        }
    }

        public int getCount() {
            // Shows at most 100 rows: a cursor of 250 call records reports 100, and one of 30
            // reports 30.
            return Math.min(super.getCount(), 100);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Inflated with no parent, so root layout attributes that need a parent are not
            // applied here.
            View view = this.inflater.inflate( R.layout.item_call_history, null);
            // Caches each child lookup once per row view; bindView reads the holder back through
            // getTag.
            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.primary_text);
            holder.subtitleView = (TextView)view.findViewById(R.id.secondary_text);
            holder.iconView = (ImageView)view.findViewById( R.id.call_type_icon);
            holder.actionButton = (ImageView)view.findViewById(R.id.history_button);
            holder.rowLayout = (LinearLayout)view.findViewById(R.id.history_row_layout);
            holder.extraLayout = (LinearLayout)view.findViewById(R.id.history_extra_layout);
            view.setTag(holder);
            return view;
        }

        /**
         * Per-row cache of child views, plus the callType of the entry last bound to the row.
         */
        public static class ViewHolder {
            public ImageView actionButton;
            public int callType;
            public ImageView iconView;
            public LinearLayout rowLayout;
            public TextView subtitleView;
            public TextView titleView;
            public LinearLayout extraLayout;
        }

    }
