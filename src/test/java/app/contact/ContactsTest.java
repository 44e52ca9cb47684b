/*
 * Drives the contacts tab of MainActivity under Robolectric: each test seeds contacts through
 * TestHost, starts the activity, then reads the rendered RecyclerView rows back as strings and
 * compares them. The rows helper flattens a list into "text" or "text|badge" entries. contacts and
 * index pick the main list and the side index, and open clicks a named row to reach the detail
 * view. Tests always grant permissions and add contacts before startMain. The h1500dp height
 * qualifier gives room for more rows, which matters because rows only sees children the
 * RecyclerView has laid out.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.TestHost;
import com.fendador.cablemobile.dial3.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contacts: MainActivity's second tab, ContactListFragment and ContactDetailFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ContactsTest {
    /**
     * Set by startMain, or directly from a controller when a test needs lifecycle control; every
     * helper reads views through it, so helpers must run after it is set.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestHost.start();
    }

    private void startMain() {
        // Keeps only the activity and drops the controller, so tests that pause or resume call
        // TestHost.startMain themselves.
        main = TestHost.startMain().get();
    }

    /** Each row of a list as "text" or "text|badge" (the row's header). */
    private List<String> rows(int listId, int textId, int badgeId) {
        // Walks getChildCount, which covers only the rows currently attached, not the adapter's
        // full item count; rows scrolled off screen are not listed.
        RecyclerView list = main.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(textId)).getText().toString();
            // A badgeId of 0 turns the header check off for lists without headers. Otherwise the
            // badge is appended only when contact_info_layout is VISIBLE, so a row carrying a
            // header reads "name|A" and a later row under the same header reads just "name".
            if (badgeId != 0 && row.findViewById(R.id.contact_info_layout).getVisibility() == View.VISIBLE) {
                text += "|" + ((TextView) row.findViewById(badgeId)).getText();
            }
            rows.add(text);
        }
        return rows;
    }

    private List<String> contacts() {
        return rows(R.id.contacts_list, R.id.name_text, R.id.detail_text);
    }

    private List<String> index() {
        // Index entries carry only a title, hence badge id 0.
        return rows(R.id.contacts_list_index, R.id.title_text, 0);
    }

    private void open(String name) {
        // Advances the main looper by one second first, so pending list updates are applied before
        // the rows are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = main.findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name_text)).getText().toString().equals(name)) {
                // Clicks the first attached row whose name matches exactly, then lets TestHost
                // settle the resulting fragment change.
                row.performClick();
                TestHost.settle();
                return;
            }
        }
        // Fails the test rather than returning quietly when no attached row has that name.
        throw new AssertionError("no contact " + name);
    }

    @Test
    public void listShowsKanaAndAlphabetHeadersAndSideIndex() {
        TestHost.grantAll();
        TestHost.addContact("Alice", "Alice", "03-1111-2222");
        TestHost.addContact("山本花子", "ヤマモトハナコ", "090-2222-3333");
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        startMain();

        // Kana readings sort before the Latin name, and both contacts on the や row share one
        // header. The reading ヤマダ precedes ヤマモト, so the header sits only on the first of them.
        assertEquals(List.of("山田太郎|や", "山本花子", "Alice|A"), contacts());
        // The index holds one entry per header shown, in list order.
        assertEquals(List.of("や", "A"), index());
        // With the contacts permission granted, the hint stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.contact_hint).getVisibility());
    }

    @Test
    public void searchShowsTheMatchingContactsAndClearingShowsAll() {
        TestHost.grantAll();
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        TestHost.addContact("Alice", "Alice", "03-1111-2222");
        TestHost.addContact("Malik", "Malik", "03-3333-4444");
        startMain();
        EditText search = main.findViewById(R.id.editText_contact_search);

        // The lowercase query ali matches both Latin names that contain it, ignoring case. The
        // kana contact drops out, and the first remaining Latin row still carries the A header.
        search.setText("ali");
        TestHost.settle();
        assertEquals(List.of("Alice|A", "Malik"), contacts());

        // Clearing the query restores the full sorted list with its headers.
        search.setText("");
        TestHost.settle();
        assertEquals(List.of("山田太郎|や", "Alice|A", "Malik"), contacts());
    }

    @Test
    public void tapOpensTheDetailWithEachNumberOnce() {
        TestHost.grantAll();
        // The first and third numbers are identical, so the detail should list two numbers, in
        // first-seen order.
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678", "03-1111-2222", "090-1234-5678");
        startMain();

        open("山田太郎");

        assertEquals("山田太郎", ((TextView) main.findViewById(R.id.contactDetailName)).getText().toString());
        assertEquals(List.of("090-1234-5678", "03-1111-2222"), rows(R.id.recyclerPhoneNumber, R.id.number_text, 0));
        ((RecyclerView) main.findViewById(R.id.recyclerPhoneNumber)).getChildAt(0).performClick();
        // Clicking a number starts a call whose tel URI carries the number with its dashes removed
        // and 0037 in front.
        assertEquals(Uri.parse("tel:003709012345678"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void detailButtonsCarryTheirWordsEditOpensTheEditorAndBackCloses() {
        TestHost.grantAll();
        // The id returned by addContact is used below to build the expected edit URI.
        long id = TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        startMain();
        open("山田太郎");

        List<String> words = new ArrayList<>();
        for (int button : new int[] {R.id.contactDetailButtonBack, R.id.contactDetailButtonEdit, R.id.contactDetailButtonDelete}) {
            words.add(((TextView) main.findViewById(button)).getText().toString());
        }
        // The button labels are the Japanese words for back, edit and delete, in that order.
        assertEquals(List.of("戻る", "編集", "削除"), words);

        main.findViewById(R.id.contactDetailButtonEdit).performClick();
        // getNextStartedActivity returns the intent Robolectric recorded when edit was clicked.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), edit.getData());

        main.findViewById(R.id.contactDetailButtonBack).performClick();
        TestHost.settle();
        // After back, the detail view is gone from the activity, so its name view is no longer
        // found.
        assertNull(main.findViewById(R.id.contactDetailName));
    }

    /** The contacts permission is taken back while a detail is open: it resumes without its numbers. */
    @Test
    public void detailResumedWithoutContactsPermissionKeepsItsNameAndShowsNoNumbers() {
        TestHost.grantAll();
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        ActivityController<MainActivity> controller = TestHost.startMain();
        main = controller.get();
        open("山田太郎");

        // The permission is revoked while the detail is on screen; pause then resume makes the
        // detail come back under the new permission state.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_CONTACTS");
        controller.pause().resume();
        TestHost.settle();

        // The name survives the resume, while the number list comes back empty instead of failing.
        assertEquals("山田太郎", ((TextView) main.findViewById(R.id.contactDetailName)).getText().toString());
        assertEquals(List.of(), rows(R.id.recyclerPhoneNumber, R.id.number_text, 0));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheContact() {
        TestHost.grantAll();
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        TestHost.addContact("Alice", "Alice", "03-1111-2222");
        startMain();
        open("山田太郎");

        main.findViewById(R.id.contactDetailButtonDelete).performClick();
        // The delete click opens a confirmation dialog; clicking its positive button confirms the
        // delete.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle();

        assertNull(main.findViewById(R.id.contactDetailName));
        assertEquals(List.of("Alice|A"), contacts());
        // Queries the provider directly to show the row was deleted, not just hidden;
        // try-with-resources closes the cursor.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    /**
     * One header per kana row, on the row's first contact, voiced kana in their row; "A" on the
     * first alphabet contact with its letter in the index; 数, ＊ and 他 for digits, symbols and
     * kanji; sorted digits, kana, alphabet, symbols, kanji.
     */
    @Test
    public void touchingTheIndexScrollsTheListToItsSection() {
        TestHost.grantAll();
        // Adds 30 kana names (あ10 to あ39) and 30 Latin names (B10 to B39). The list is then taller
        // than the screen, and the B section starts at position 30.
        for (int i = 10; i < 40; i++) {
            TestHost.addContact("あ" + i, "あ" + i, "03-0000-00" + i);
            TestHost.addContact("B" + i, "B" + i, "03-0000-01" + i);
        }
        startMain();
        // Only two headers appear: あ for the kana block and B for the Latin block.
        assertEquals(List.of("あ", "B"), index());

        RecyclerView index = main.findViewById(R.id.contacts_list_index);
        // Index entry 1 is the B section.
        View entry = index.getChildAt(1);
        // A single ACTION_DOWN just inside the entry's top-left corner is enough to jump; no move
        // or up event is sent.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, entry.getX() + 1, entry.getY() + 1, 0));
        TestHost.settle();

        RecyclerView list = main.findViewById(R.id.contacts_list);
        // The B section begins after the 30 kana rows, so position 30 should be the first visible
        // row.
        assertEquals(30, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void headersAndSortOrderFollowTheCategories() {
        TestHost.grantAll();
        // A null reading puts this kanji name in the last category, 他.
        TestHost.addContact("漢字太郎", null, "03-0000-0001");
        TestHost.addContact("Carl", "Carl", "03-0000-0002");
        TestHost.addContact("#タグ", "#タグ", "03-0000-0003");
        TestHost.addContact("加藤", "かとう", "03-0000-0004");
        TestHost.addContact("伊藤", "イトウ", "03-0000-0005");
        TestHost.addContact("bob", "bob", "03-0000-0006");
        TestHost.addContact("学校", "ガッコウ", "03-0000-0007");
        TestHost.addContact("110番", "110", "03-0000-0008");
        TestHost.addContact("青木", "アオキ", "03-0000-0009");
        startMain();

        // The order is digits, kana, Latin, symbols, kanji. The reading 110 gets 数. アオキ and イトウ
        // share the あ row. ガッコウ is voiced but files under か together with かとう. bob and Carl share
        // one A header regardless of case, and #タグ gets ＊.
        assertEquals(List.of("110番|数", "青木|あ", "伊藤", "学校|か", "加藤", "bob|A", "Carl", "#タグ|＊",
                "漢字太郎|他"), contacts());
        // For the Latin section the index shows B, the letter of its first contact bob, while the
        // list header for the same section reads A.
        assertEquals(List.of("数", "あ", "か", "B", "＊", "他"), index());
    }

    @Test
    public void withoutContactsPermissionTheListIsEmptyAndTheHintShows() {
        // Only the call-log permissions are granted, so READ_CONTACTS stays denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG");
        TestHost.addContact("山田太郎", "ヤマダタロウ", "090-1234-5678");
        startMain();

        assertEquals(List.of(), contacts());
        // The hint is shown in place of the list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_hint).getVisibility());
    }

    /** A contacts provider that gives no cursor leaves an empty list, not a crash. */
    @Test
    public void noContactsCursorGivesAnEmptyList() {
        TestHost.grantAll();
        // Registers NoCursorProvider under the contacts authority, so every contacts query returns
        // null.
        Robolectric.buildContentProvider(NoCursorProvider.class).create(ContactsContract.AUTHORITY);
        startMain();

        assertEquals(List.of(), contacts());
        assertEquals(List.of(), index());
    }

    /**
     * A minimal provider whose query always returns null and whose writes change nothing.
     */
    public static class NoCursorProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
