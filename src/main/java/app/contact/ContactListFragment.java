/*
 * Shows the device's contacts in a scrollable list with a search box, a tappable section index and
 * a button that opens the system contact editor. Contacts are read from the contacts provider,
 * then sorted and labelled with section headers in displayedContacts, which is copied into
 * allContacts. Those with a header position are gathered into indexedContacts, which feeds the
 * index list. refresh() rebuilds the lists and both adapters; it runs on creation, on resume,
 * after the contact editor returns, and when the back stack empties after the selected contact
 * changed. Typing in the search box filters allContacts by display name into displayedContacts and
 * reruns the header pass.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Contact;
import app.phone.AnalyticsTracker;
import app.ui.ItemListAdapter;
import app.ui.SectionAdapter;

import com.fendador.cablemobile.dial3.HomeApplication;
import com.fendador.cablemobile.dial3.R;
import com.fendador.cablemobile.dial3.activity.BasePermissionActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ContactListFragment extends Fragment {

    /**
     * Queried with no projection, so every column of the aggregated contacts table comes back;
     * loadContacts reads _ID, DISPLAY_NAME and PHONETIC_NAME, and hasContactChanged reads the two
     * name columns.
     */
    private final static Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
    private Activity activity;
    private EditText searchField;
    private FloatingActionButton addContactButton;
    /**
     * Master list of the loaded contacts, filled by copying displayedContacts in reloadContacts;
     * because it is a separate list, the search handler can clear displayedContacts and refill it
     * from here.
     */
    private ArrayList allContacts;
    /**
     * Contacts currently shown, in sorted order with header fields set; the contact adapter is
     * built over this list, and the search handler refills it in place and then only notifies the
     * adapter.
     */
    private ArrayList displayedContacts;
    /**
     * Subset of displayedContacts that are indexed and have a header position other than -1, in
     * list order; the same list object is given to SectionAdapter, so updateIndexedContacts
     * rebuilds it in place.
     */
    private ArrayList indexedContacts;
    private ItemListAdapter contactAdapter;
    private SectionAdapter indexAdapter;
    private RecyclerView indexView;
    private RecyclerView contactListView;
    private LinearLayoutManager contactLayoutManager;
    private View rootView;
    /**
     * Position in displayedContacts of the contact last selected, or -1 for none;
     * hasContactChanged treats -1 or an out-of-range value as a change.
     */
    private int selectedPosition = -1;
    /**
     * Created anew by every setupIndexList call; its handler reads indexAdapter and
     * contactLayoutManager, which the same refresh also recreates.
     */
    private RecyclerView.OnItemTouchListener indexTouchListener;
    /**
     * Registered on the parent fragment manager by showFragment; it hides the add button while any
     * entry is on the back stack.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    // 仮名の行の番号
    private final int kanaRowVowel = 0; // 母音項目
    // 子音項目
    private final int kanaRowK = 1; // 「k」の子音項目.
    private final int kanaRowS = 2; // 「s」の子音項目.
    private final int kanaRowT = 3; // 「t」の子音項目.
    private final int kanaRowN = 4; // 「n」の子音項目.
    // 行ごとの「ローマ字, ひらがな, カタカナ」の対応表.
    private final String[][][] kanaTable = {
            // 母音項目.
            {
                    {"a", "あ", "ア"}, // あ
                    {"i", "い", "イ"}, // い
                    {"u", "う", "ウ"}, // う
                    {"e", "え", "エ"}, // え
                    {"o", "お", "オ"} // お
            },
            // 「か行」項目.
            {
                    {"ka", "か", "カ"}, // か
                    {"ki", "き", "キ"}, // き
                    {"ku", "く", "ク"}, // く
                    {"ke", "け", "ケ"}, // け
                    {"ko", "こ", "コ"}, // こ
                    {"ga", "が", "ガ"}, // ga
                    {"gi", "ぎ", "ギ"}, // gi
                    {"gu", "ぐ", "グ"}, // gu
                    {"ge", "げ", "ゲ"}, // ge
                    {"go", "ご", "ゴ"}, // go
            },
            // 「さ行」項目.
            {
                    {"sa", "さ", "サ"}, // さ
                    {"shi", "し", "シ"}, // し
                    {"su", "す", "ス"}, // す
                    {"se", "せ", "セ"}, // せ
                    {"so", "そ", "ソ"}, // そ
                    {"za", "ざ", "ザ"}, // za
                    {"zi", "じ", "ジ"}, // zi
                    {"zu", "ず", "ズ"}, // zu
                    {"ze", "ぜ", "ゼ"}, // ze
                    {"zo", "ぞ", "ゾ"}, // zo
            },
            // 「た行」項目.
            {
                    {"ta", "た", "タ"}, // た --->   0
                    {"chi", "ち", "チ"}, // ち --->   1
                    {"tsu", "つ", "ツ"}, // つ --->   2
                    {"te", "て", "テ"}, // て --->   3
                    {"to", "と", "ト"}, // と --->   4
                    {"da", "だ", "ダ"}, // だ --->   5
                    {"de", "で", "デ"}, // で --->   6
                    {"do", "ど", "ド"} // ど --->   7
            },
            // 「な行」項目.
            {
                    {"na", "な", "ナ"}, // な
                    {"ni", "に", "ニ"}, // に
                    {"nu", "ぬ", "ヌ"}, // ぬ
                    {"ne", "ね", "ネ"}, // ね
                    {"no", "の", "ノ"} // の
            },
            // 「は行」項目.
            {
                    {"ha", "は", "ハ"}, // は
                    {"hi", "ひ", "ヒ"}, // ひ
                    {"fu", "ふ", "フ"}, // ふ
                    {"he", "へ", "ヘ"}, // へ
                    {"ho", "ほ", "ホ"}, // ほ
                    {"ba", "ば", "バ"}, // は→ば
                    {"bi", "び", "ビ"}, // ひ→び
                    {"bu", "ぶ", "ブ"}, // ふ→ぶ
                    {"be", "べ", "ベ"}, // へ→べ
                    {"bo", "ぼ", "ボ"}, // ほ→ぼ
                    {"pa", "ぱ", "パ"}, // は→ぱ
                    {"pi", "ぴ", "ピ"}, // ひ→ぴ
                    {"pu", "ぷ", "プ"}, // ふ→ぷ
                    {"pe", "ぺ", "ペ"}, // へ→ぺ
                    {"po", "ぽ", "ポ"}, // ほ→ぽ
            },
            // 「ま行」項目.
            {
                    {"ma", "ま", "マ"}, // ま
                    {"mi", "み", "ミ"}, // み
                    {"mu", "む", "ム"}, // む
                    {"me", "め", "メ"}, // め
                    {"mo", "も", "モ"}, // も
            },
            // 「や行」項目.
            {
                    {"ya", "や", "ヤ"}, // や
                    {"", "", ""},
                    {"yu", "ゆ", "ユ"}, // ゆ
                    {"", "", ""},
                    {"yo", "よ", "ヨ"}, // よ
            },
            // 「ら行」項目.
            {
                    {"ra", "ら", "ラ"}, // ら
                    {"ri", "り", "リ"}, // り
                    {"ru", "る", "ル"}, // る
                    {"re", "れ", "レ"}, // れ
                    {"ro", "ろ", "ロ"}, // ろ
            },
            // 「わ行」項目.
            {
                    {"wa", "わ", "ワ"}, // わ
                    {"", "", ""},
                    {"", "", ""},
                    {"", "", ""},
                    {"o/wo", "を", "ヲ"}, // を
            },
            // 「ん」項目.
            {
                    {"n", "ん", "ン"}, // ん
            }
    };


    /**
     * 選択中の連絡先に変更があったかどうかを判定
     */
    private boolean hasContactChanged() {
        // A true result means the list should be reloaded, so every case where the selected
        // contact cannot be checked also counts as a change.
        if (!BasePermissionActivity.hasContactsPermission()) {
            return true;
        }
        // A stale selection, for example position 5 after a search left 3 contacts shown, fails
        // the size check and counts as changed.
        if (displayedContacts == null || selectedPosition == -1 || displayedContacts.isEmpty() || selectedPosition >= displayedContacts.size()) {
            return true;
        }
        // Selects the single provider row whose _id equals the selected contact's id, for example
        // "_id = 42".
        String selectId = "_id = " + ((Contact) displayedContacts.get(selectedPosition)).getId();
        try (Cursor cursor = activity.getContentResolver().query(contactsUri, null, selectId, null, null)) {
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToNext()) {
                return true; // カーソルが無ければ変更されたとみなす
            }
            try {
                String name = ((Contact) displayedContacts.get(selectedPosition)).getName();
                String pname = ((Contact) displayedContacts.get(selectedPosition)).getPhoneticName();
                // A null name from the provider makes the equals checks false, so a removed name
                // counts as a change.
                String cursorName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                String cursorpName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHONETIC_NAME));
                // loadContacts copies the display name into the phonetic name when the provider
                // has none, so equal values mark a contact without its own reading, and its
                // phonetic column is then not compared.
                boolean noOwnPhoneticName = name.equals(pname);
                // 名前が変わっていたら変更とみなす
                return !name.equals(cursorName) || (!noOwnPhoneticName && !pname.equals(cursorpName));
            } catch (Exception ignored) {
            }
        }
        // Reached only when reading or comparing the row throws, for example on a missing column;
        // that also counts as a change.
        return true;
    }

    /**
     * 連絡先追加ボタンを設定する
     */
    private void setupAddButton() {
        // Opens the system editor for a new raw contact; request code 211 makes onActivityResult
        // reload the list whatever the result code, so a cancelled insert also refreshes.
        addContactButton.setOnClickListener(v -> {
            Intent contact = new Intent(Intent.ACTION_INSERT); // 連絡先を追加
            contact.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            startActivityForResult(contact, 211);
        });
    }

    /**
     * 検索欄の入力状態の変更を受け取るリスナーです．
     */
    private void setupSearch() {
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Rebuilds displayedContacts from allContacts by a case-insensitive substring match on
            // the display name; typing "ta" keeps "Tanaka" and "Itagaki". The header pass then
            // runs on the filtered list, so section labels reflect only the matches.
            public void afterTextChanged(Editable editable) {
                if (displayedContacts == null) {
                    return;
                }
                displayedContacts.clear(); // 表示用リストをクリア
                if (editable.equals("")) {
                    // なにも入力されていなければ、全コンタクトを表示対象にする
                    displayedContacts = allContacts;
                } else {
                    // 大文字に変換して検索値に該当するものをリストに追加
                    for (Contact contact : (ArrayList<Contact>) allContacts) {
                        if (contact.getName().toUpperCase().contains(editable.toString().toUpperCase())) {
                            // Called on every match before relabelling; setSectionHeader only sets
                            // the label, the index flag and, when given header text, the header
                            // and its position, so nothing else there removes values from an
                            // earlier pass.
                            contact.clearSection();
                            displayedContacts.add(contact);
                        }
                    }
                }
                assignSectionHeaders();
                updateIndexedContacts(); // 索引対象を更新
                // Notifying is enough because the lists both adapters were built over are refilled
                // in place.
                contactAdapter.notifyDataSetChanged();
                indexAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A contact labelled without header text gets no position from setSectionHeader, so it
     * qualifies here only if its position is already other than -1.
     */
    private void updateIndexedContacts() {
        if (indexedContacts != null) {
            indexedContacts.clear();
        }
        if (displayedContacts == null) {
            return;
        }
        for (Contact contact : (ArrayList<Contact>) displayedContacts) {
            if (contact.isIndexed() && contact.getHeaderPosition() != -1) {
                indexedContacts.add(contact);
            }
        }
    }

    /**
     * コンタクトリストを設定する
     */
    private void setupContactList() {
        // 使用するレイアウトマネージャを取得
        contactLayoutManager = new LinearLayoutManager(activity);
        // レイアウトマネージャをビューにセット
        contactListView.setLayoutManager(contactLayoutManager);
        // アダプタ(中身のデータやビュー)を準備
        contactAdapter = new ItemListAdapter(activity, this, displayedContacts);
        // (中身のデータやビューを)ビューにセットする
        contactListView.setAdapter(contactAdapter);
    }

    /**
     * インデックスリストを設定する
     */
    private void setupIndexList() {
        // The index never scrolls, so its entries must fit on screen and a drag over it is not
        // taken as a scroll.
        LinearLayoutManager manager = new LinearLayoutManager(activity) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        indexView.setLayoutManager(manager);
        // The listener of the previous refresh is replaced, not joined by another
        if (indexTouchListener != null) {
            indexView.removeOnItemTouchListener(indexTouchListener);
        }
        indexTouchListener = new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                // タッチされた索引の見出し位置まで連絡先リストをスクロール
                View target = indexView.findChildViewUnder(event.getX(), event.getY());
                if (target != null) {
                    // SectionAdapter maps the touched index row to a position in the contact list,
                    // which is scrolled so that contact sits at the top with zero offset.
                    int position = indexAdapter.getSectionIndex(indexView.getChildAdapterPosition(target));
                    contactLayoutManager.scrollToPositionWithOffset(position, 0);
                }
                // Returning false leaves the event unconsumed, so the handler runs again for each
                // following touch event, moves included, and the index keeps its normal touch
                // handling.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }

        };
        indexView.addOnItemTouchListener(indexTouchListener);

        // Built over indexedContacts, so later in-place updates of that list need only
        // notifyDataSetChanged.
        indexAdapter = new SectionAdapter(indexedContacts);
        indexView.setAdapter(indexAdapter);
    }

    /**
     * Classifies a string by its first character: 2 for a CJK ideograph, 1 for hiragana or
     * katakana, 4 for an ASCII digit, 3 for an ASCII letter, 0 otherwise. charAt(0) throws on an
     * empty string. Callers pass NFKC text, so full-width digits and letters count as ASCII and
     * half-width "ｱ" becomes "ア", category 1.
     */
    private int getCharCategory(String s) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(s.charAt(0));
        if (unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
            // handle kanji
            return 2;
        } else if (unicodeBlock == Character.UnicodeBlock.HIRAGANA || unicodeBlock == Character.UnicodeBlock.KATAKANA) {
            // handle hiragana and katakana
            return 1;
        } else if (s.matches("^[0-9].*")) {
            // handle digits
            return 4;
        } else if (s.matches("^[A-Za-z].*")) {
            // handle alphabets
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * コンタクトをリロード
     */
    private void reloadContacts() {
        // The old lists are cleared before a fresh read from the provider, which also empties the
        // list an old adapter still holds until setupContactList builds a new one.
        if (displayedContacts != null) {
            displayedContacts.clear();
        }
        if (allContacts != null) {
            allContacts.clear();
        }

        displayedContacts = loadContacts();
        // With no contacts, for example without permission, the header pass and the copy into
        // allContacts are skipped.
        if (displayedContacts.size() == 0) {
            return;
        }
        assignSectionHeaders();
        // Copied after sorting and labelling, so allContacts holds the same contact objects in the
        // same sorted order, but as its own list.
        allContacts.addAll(displayedContacts);
        updateIndexedContacts();
    }

    /**
     * initialize variable
     */
    private void initData() {
        activity = getActivity();
        // The three lists start empty so the search handler and updateIndexedContacts have lists
        // to work on before the first load.
        displayedContacts = new ArrayList();
        allContacts = new ArrayList();
        indexedContacts = new ArrayList();
    }

    /**
     * 表示対象のid再取得
     */
    private void findViews() {
        // Records a screen event each time the views are looked up, which happens once per
        // onCreateView.
        AnalyticsTracker.recordEvent("連絡先画面", "連絡先の一覧", "発信");
        contactListView = rootView.findViewById(R.id.contacts_list);
        searchField = rootView.findViewById(R.id.editText_contact_search);
        indexView = rootView.findViewById(R.id.contacts_list_index);
        addContactButton = rootView.findViewById(R.id.addContact_button);
    }

    /**
     * コンタクトを取得するためのパーミッションが許可されていなければ要求
     */
    private static void requestContactPermission(View view) {
        // Request code 1 goes to the activity's permission request; the hint is hidden by onResume
        // once permission is granted.
        if (!BasePermissionActivity.hasContactsPermission()) {
            BasePermissionActivity.requestContactsPermission(1);
        }
    }

    /**
     * Looked up at the end of onCreateView and used by onResume and its own click handler.
     */
    private TextView hintView;

    /**
     * 連絡先に見出しを設定する。
     * headerText が null の場合は見出しとその位置を設定しない。
     */
    private void setSectionHeader(Contact contact, String headerText, String sectionText, int position) {

        // A null header text gives the contact a section label only, which is how Latin letters
        // after the first one are labelled without a new header.
        if (!(headerText == null)) {
            contact.setHeader(headerText);
            contact.setHeaderPosition(position);
        }
        // Every call marks the contact indexed, with or without a header.
        contact.setIndexed(true);
        contact.setSectionLabel(sectionText);
    }

    /**
     * Returns a new list with one Contact per provider row, or an empty list when permission is
     * missing or the query returns null or no rows.
     */
    private ArrayList loadContacts() {
        ArrayList contacts = new ArrayList();
        if (!BasePermissionActivity.hasContactsPermission()) {
            return contacts;
        }

        try (Cursor cursor = activity
                .getContentResolver()
                .query(contactsUri, null, null, null, null)) {
            if (cursor == null) {
                return contacts;
            }

            if (cursor.getCount() <= 0) {
                return contacts;
            }
            while (cursor.moveToNext()) {
                // A row that fails to read is skipped on its own; the remaining rows still load.
                try {

                    Contact contact = new Contact();
                    contact.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)); // 表示名
                    // A missing display name gets a fixed placeholder so name comparisons never
                    // see null; its leading full-width parenthesis becomes "(" under NFKC, placing
                    // it in the symbol section.
                    if (displayName == null || displayName.isEmpty()) {
                        displayName = "（名前なし）";
                    }
                    contact.setName(displayName);

                    String phoneticName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHONETIC_NAME)); // フリガナ
                    // With no phonetic name the display name stands in, so sorting and headers
                    // always have text; hasContactChanged relies on this copy to tell such
                    // contacts apart.
                    if (phoneticName != null && !phoneticName.isEmpty()) {
                        contact.setPhoneticName(phoneticName);
                    } else {
                        contact.setPhoneticName(displayName);
                    }
                    contacts.add(contact);
                } catch (Exception ignored) {
                }
            }
        }
        return contacts;
    }

    /**
     * Builds each sort key from a category prefix and the raw phonetic name, then sorts by
     * Japanese collation, so the prefix digit decides group order and the name orders within a
     * group. Example: "やまだ" gives "1_やまだ", and "ＳＡＴＯ", normalized to "SATO" only for the category
     * check, gives "2_ＳＡＴＯ".
     */
    private void sortContacts(ArrayList contacts) {
        try {
            for (int i = 0; i < contacts.size(); i++) {
                // Reads from displayedContacts by index while bounded by the argument's size; the
                // only caller passes displayedContacts, so both are the same list.
                Contact contact = (Contact) displayedContacts.get(i);
                String normalizedPhoneticName = Normalizer.normalize(contact.getPhoneticName(), Normalizer.Form.NFKC);
                // カテゴリを整数で表す
                // 0:記号 1:ひらがな・カタカナ 2:漢字 3:アルファベット 4:数字
                int category = getCharCategory(normalizedPhoneticName);
                // カテゴリに応じたソートインデックスを設定
                String sortIndex;
                switch (category) {
                    case 0:
                        sortIndex = "3_" + contact.getPhoneticName(); // 記号
                        break;
                    case 1:
                        sortIndex = "1_" + contact.getPhoneticName(); // ひらがな・カタカナ
                        break;
                    case 2:
                        sortIndex = "4_" + contact.getPhoneticName(); // 漢字
                        break;
                    case 3:
                        sortIndex = "2_" + contact.getPhoneticName(); // アルファベット
                        break;
                    default:
                        sortIndex = "0_" + contact.getPhoneticName(); // 数字
                }
                contact.setSortKey(sortIndex);
            }

            // 日本語用コレータでソート
            // 数字→ひらがな・カタカナ→アルファベット→記号→漢字の順
            Collections.sort(contacts, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareContacts((Contact) o1, (Contact) o2);
                }

                private int compareContacts(Contact contact1, Contact contact2) {
                    // The keys of two groups differ in their first digit, a primary difference, so
                    // contacts of different groups never interleave.
                    return Collator.getInstance(Locale.JAPANESE).compare(contact1.getSortKey(), contact2.getSortKey());
                }
            });
        } catch (Exception e) {
            // Any failure, such as an empty phonetic name reaching charAt(0), ends key building or
            // sorting and leaves the list in its previous order.
            e.getStackTrace();
        }
    }

    /**
     * Place a 'search' icon alongside the text in the search hint
     */
    private void setupSearchHint() {
        // The icon is scaled to 80% of the field's line height, so 50 px gives a 40 px square, and
        // drawn over the first of the hint's two leading spaces, leaving the second as a gap
        // before the text.
        Drawable search = getResources().getDrawable(R.drawable.ic_search_primary_24dp);
        int size = (int) (searchField.getLineHeight() * 0.8);
        search.setBounds(0, 0, size, size);
        ImageSpan imageSpan = new ImageSpan(search, ImageSpan.ALIGN_BASELINE);
        SpannableString hint = new SpannableString("  検索");
        hint.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        searchField.setHint(hint);
        // The hint is removed while the field has focus, and the same spanned hint is restored
        // when focus leaves.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchField.setHint("");
                } else {
                    searchField.setHint(hint);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // パーミッションが許可されていればヒントを隠す
        if (BasePermissionActivity.hasContactsPermission()) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
        // Runs on every resume, after the refresh in onCreateView on first display, so the list is
        // rebuilt on each return, including after permission is granted.
        refresh();
    }

    public void showFragment(Fragment fragment) {
        // The new fragment is added over this one in the main container and recorded on the back
        // stack, so pressing back removes it and fires the listener below.
        getParentFragmentManager().beginTransaction().add(R.id.activity_main_container, fragment, "").addToBackStack("CONTACT_LIST").commit();
        // The listener of an earlier call is replaced, not joined by another
        getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // While anything is stacked the add button is hidden; once the stack empties the
                // button returns, and the list reloads only if hasContactChanged reports the
                // selected contact edited or gone.
                if (ContactListFragment.this.getParentFragmentManager().getBackStackEntryCount() != 0) {
                    addContactButton.hide();
                } else {
                    addContactButton.show();
                    if (hasContactChanged()) {
                        refresh();
                    }
                }
            }
        };
        getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 211 is the add button's request code; both codes reload whatever resultCode says.
        if (requestCode == 211) {
            refresh();
        }
        if (requestCode == 221) {
            refresh();
        }
    }

    /**
     * Order matters: the lists are rebuilt before the adapters that wrap them, and the search box
     * is cleared last, so any text watcher call it causes finds both adapters in place.
     */
    public void refresh() {
        reloadContacts();
        setupContactList();
        setupIndexList();
        searchField.setText("");
    }

    /**
     * Stored for hasContactChanged; it indexes displayedContacts, so it refers to the list as
     * shown when it was set.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Sorts displayedContacts and marks section starts in two passes: first the kana rows, then
     * symbols, kanji, Latin letters and digits.
     */
    public void assignSectionHeaders() {
        if (displayedContacts == null) {
            return;
        }
        if (displayedContacts.size() == 0) {
            return;
        }

        // Sorted first, so the header positions are those of the list as it is shown.
        sortContacts(displayedContacts);

        // あ行,か行,さ行....の見出しを付ける
        int position = 0; // 連絡先の表示順番(0から始まる)
        // kanaTable lists rows in gojūon order, each entry as romaji, hiragana and katakana; a
        // row's header is the hiragana of its first entry. Only the first contact matching a row
        // gets the header, and the next row is searched from after it, which relies on the sort.
        // Example: sorted readings あおき, いとう, かとう give "あ" at 0, skip いとう, then "か" at 2.
        for (int row = 0; row < kanaTable.length; row++) {
            boolean is_analyzed = false; // あ〜わの頭文字の見出しを一度付けたらtrueに変わる
            // リストのすべてのコンタクトと比較して見出しをつける
            for (int i = position; i < displayedContacts.size(); i++) {
                Contact contact = (Contact) displayedContacts.get(i);
                if (contact == null) {
                    continue;
                }

                // フリガナ
                // 前後の空白文字は状態によらず誤判定の元になるため削除
                String data;
                try {
                    // Trimmed so a leading space does not hide the first kana; a null name throws
                    // and is treated as empty, which matches no row.
                    data = Normalizer.normalize(contact.getPhoneticName().trim(), Normalizer.Form.NFKC);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = "";
                }

                // kanaTable と比較(ひらがなが空白の項目は飛ばす)
                for (int x = 0; x < kanaTable[row].length; x++) {
                    // Padding entries with empty hiragana are skipped because every string starts
                    // with the empty string and would match; voiced forms such as が sit in the か
                    // row, so they share its header.
                    if (!kanaTable[row][x][1].equals("")
                            && (data.startsWith(kanaTable[row][x][1]) || data.startsWith(kanaTable[row][x][2]))) {
                        // あ行,か行,さ行....の最初の1文字との比較である.
                        if (is_analyzed) {
                            // あ行,か行,さ行....の2つ目以降の見出しである
                            break; // 次の連絡先へ
                        }
                        // あ行,か行,さ行....の最初の見出しである
                        String header = kanaTable[row][0][1];
                        // The row letter serves as both header and section label, and the header
                        // position is the contact's index in the sorted list.
                        setSectionHeader(contact, header, header, i);
                        // 次の行は見出しを付けた連絡先の次から探す
                        if (position < displayedContacts.size()) {
                            position = i + 1;
                        } else {
                            position = i;
                        }
                        is_analyzed = true;
                    }

                }
            }
        }

        // Second pass over all contacts: each non-kana group gets a header only on its first
        // contact in sorted order, and Latin letters also get a label for each new first letter.
        boolean alphabetIsSet = false; // アルファベットの見出しがすでに付けられた
        boolean kanjiIsSet = false; // 漢字の見出しがすでに付けられた
        boolean symbolIsSet = false; // 記号の見出しがすでに付けられた
        boolean digitIsSet = false; // 数字の見出しがすでに付けられた
        char pre_first_kana = (char) 0; // 直前の連絡先の頭文字
        for (int i = 0; i < displayedContacts.size(); i++) {
            Contact contact = (Contact) displayedContacts.get(i);
            String data = Normalizer.normalize(contact.getPhoneticName(), Normalizer.Form.NFKC);
            int first_char_category = getCharCategory(data);
            switch (first_char_category) {
                case 0:
                    if (!symbolIsSet) {
                        setSectionHeader(contact, "＊", "＊", i);
                        symbolIsSet = true;
                    }
                    break;
                case 1:
                    // ひらがな・カタカナ表記のときは何もしない
                    break;
                case 2:
                    if (!kanjiIsSet) {
                        setSectionHeader(contact, "他", "他", i);
                        kanjiIsSet = true;
                    }
                    break;
                case 3:
                    // アルファベットの表記を走査
                    char first_kana = Normalizer.normalize(contact.getPhoneticName(), Normalizer.Form.NFKC).toUpperCase().trim().charAt(0);
                    if (alphabetIsSet) {
                        // Letters are compared as chars in sorted order: after "alice" gives 'A',
                        // "bob" is labelled 'B' and "brian" is skipped because 'B' is not greater
                        // than 'B'; a skip leaves pre_first_kana unchanged.
                        if (pre_first_kana >= first_kana) {
                            continue;
                        }
                        setSectionHeader(contact, null, Character.toString(first_kana), i);
                    } else {
                        // The first alphabetic contact always gets the header "A", with its actual
                        // letter as section label; if "bob" comes first, it gets header "A" and
                        // label "B".
                        setSectionHeader(contact, "A", Character.toString(first_kana), i);
                        alphabetIsSet = true;
                    }

                    pre_first_kana = first_kana;
                    break;
                case 4:
                    if (!digitIsSet) {
                        setSectionHeader(contact, "数", "数", i);
                        digitIsSet = true;
                    }
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        // Registers this instance with the application object before any data is loaded.
        HomeApplication.setContactListFragment(this);

        // Order matters: the lists exist before the watcher and adapters use them, views are found
        // before listeners attach, and refresh runs after the search watcher is in place.
        initData();
        findViews();
        setupSearch();
        setupSearchHint();
        setupAddButton();
        refresh();
        // Found after refresh, which does not use it; onResume, which does, runs after
        // onCreateView.
        hintView = (TextView) rootView.findViewById(R.id.contact_hint);
        hintView.setOnClickListener(v -> requestContactPermission(v));
        return rootView;
    }

}
