/*
 * Unlike the support library's adapter, pages are tagged "pager:<container id>:<position>" instead
 * of "android:switcher:<container id>:<getItemId(position)>", and setPrimaryItem is not
 * overridden, so menu visibility and user-visible hints are never set.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Replacement for the support library's v13 FragmentPagerAdapter, which no registry serves: a
 * PagerAdapter (support-v4 r7) whose pages are android.app.Fragments. Each page is added once to
 * the given FragmentManager, into the pager, and kept; a page that leaves the pager's range is
 * detached rather than destroyed.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager manager;
    private FragmentTransaction transaction;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    /** The page at position; called once per page. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment page = manager.findFragmentByTag(tag);
        if (page != null) {
            transaction.attach(page);
        } else {
            page = getItem(position);
            transaction.add(container.getId(), page, tag);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            manager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
