/*
 * Pager adapter whose page count comes from the tabs registered with addTab, with titles, icons
 * and fragments kept in three lists aligned by index. getItem builds new fragments for the first
 * three positions and returns a registered fragment only from position 3 on. It also holds the
 * first page's TabbedFragment so refreshPrimary can ask it to show its second tab, deferring the
 * request while that fragment does not exist yet.
 */
package app.ui;

import app.contact.ContactListFragment;
import app.contact.FragmentFactory;
import app.contact.TabbedFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fendador.cablemobile.dial3.R;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter
{
    private Context context;
    private List titles = new ArrayList();
    private List fragments = new ArrayList();
    private String key;
    private List icons = new ArrayList();
    private int tabLayoutRes;
    /**
     * Set by getItem(0) or attachPrimary; refreshPrimary forwards to whichever fragment it holds.
     */
    private TabbedFragment primaryFragment = null;

    // set when the first tab has to be refreshed once it is created
    private boolean pendingRefresh = false;

    public TabPagerAdapter(Context context, FragmentManager fm, String key)
    {
        super(fm);
        this.context = context;
        this.key = key;
    }

    public int getCount()
    {
        // Equals the number of addTab calls, so positions 0 to 2 only appear once at least that
        // many tabs have been added.
        return this.fragments.size();
    }

    public CharSequence getPageTitle(int index)
    {
        return (CharSequence)this.titles.get(index);
    }

    public Fragment getItem(int index)
    {
        switch (index) {
            case 0:
                // Replaces any fragment held before, so later refreshes reach the newly created
                // one.
                this.primaryFragment = new TabbedFragment();
                if(this.pendingRefresh)
                {
                    this.pendingRefresh = false;
                    // A refresh requested before this fragment existed is delivered now, and only
                    // once because the flag is cleared first.
                    this.refreshPrimary();
                }
                return this.primaryFragment;
            case 1:
                return new ContactListFragment();
            case 2:
                return FragmentFactory.newInstance(key);
            default:
                return (Fragment)fragments.get(index);
        }
    }

    public void addTab(Fragment fragment, String title, int icon)
    {
        this.fragments.add(fragment);
        this.titles.add(title);
        this.icons.add(icon);
    }

    public View createTabView(int position)
    {
        // setTabLayoutRes must be called before this, since the layout id is read from that field;
        // icons were boxed to Integer when added.
        View tab =  LayoutInflater.from(this.context).inflate(this.tabLayoutRes, null);
        ((TextView) tab.findViewById(R.id.tab_text)).setText((CharSequence) titles.get(position));
        ((ImageView) tab.findViewById(R.id.tab_icon)).setBackgroundResource((Integer)icons.get(position));
        // Only the first tab starts selected.
        if(position == 0)
        {
            tab.setSelected(true);
        }
        return tab;
    }

    public void setTabLayoutRes(int i)
    {
        this.tabLayoutRes = i;
    }

    public void refreshPrimary()
    {
        if(this.primaryFragment != null)
        {
            this.primaryFragment.showSecondTab();
        }
        else
        {
            // Remembered so the next getItem(0) performs the refresh.
            this.pendingRefresh = true;
        }
    }

    public void attachPrimary(TabbedFragment tabbedFragment)
    {
        // A fragment already held is kept, and the one passed in is adopted only when none is
        // held; the refresh runs in both cases.
        if(primaryFragment == null)
        {
            this.primaryFragment = tabbedFragment;
        }
        this.refreshPrimary();
    }
}
