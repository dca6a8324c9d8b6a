/*
 * Drives fragment switching from the action bar's drop-down list. Callers register each fragment
 * with a tag, row data and class through addFragment, call setLayout to map row data keys to view
 * ids, then activate to install a SimpleAdapter over the rows and become the navigation listener.
 * On each selection the previously shown fragment is detached and the chosen one is attached, or
 * instantiated and added the first time, inside the given container.
 */
package com.evvitra.android.airshop.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Switches between fragments in a container using the action bar's list
 * navigation mode.
 */
@SuppressWarnings("unused")
public class ListNavigationHelper implements ActionBar.OnNavigationListener
{
    public SimpleAdapter adapter;
    private final ActionBar actionBar;
    private final FragmentActivity fragmentActivity;
    private final FragmentManager fragmentManager;
    private final int fragmentContainerId;

    private static final String KEY_TAG = "_fragment_tag";
    /**
     * Maps tag to fragment class name; getCount counts its distinct tags, so a repeated tag counts
     * once though it adds another row.
     */
    private Map<String, String> fragmentsByTag = Maps.newHashMap();
    /**
     * Row data in list order; a row's position equals the navigation position, and KEY_TAG links
     * it back to its fragment.
     */
    private List<Map<String, ?>> viewData = Lists.newArrayList();

    private int layoutResource;
    private String[] valueKeys;
    private int[] viewIds;
    /**
     * -1 means nothing has been shown yet, so the first selection only attaches.
     */
    private int selectedPosition = -1;

    public ListNavigationHelper(SherlockFragmentActivity fragmentActivity, int containerId)
    {
        this.fragmentActivity = fragmentActivity;
        this.actionBar = fragmentActivity.getSupportActionBar();
        this.fragmentContainerId = containerId;
        this.fragmentManager = fragmentActivity.getSupportFragmentManager();
    }

    public ListNavigationHelper addFragment(String tag, Map<String, ?> data, Class<? extends Fragment> fragmentClass)
    {
        fragmentsByTag.put(tag, fragmentClass.getName());

        // Copies the caller's map so adding KEY_TAG leaves the original untouched.
        Map<String, Object> map = Maps.newHashMap(data);
        map.put(KEY_TAG, tag);
        viewData.add(map);
        return this;
    }

    public int getCount()
    {
        return fragmentsByTag.size();
    }

    public Map<String, String> getFragments()
    {
        return fragmentsByTag;
    }

    /**
     * Must be called before activate, because createAdapter reads these fields.
     */
    public ListNavigationHelper setLayout(int layoutResource, String[] keys, int[] viewIds)
    {
        this.layoutResource = layoutResource;
        this.valueKeys = keys;
        this.viewIds = viewIds;
        return this;
    }

    public ListNavigationHelper activate()
    {
        this.adapter = createAdapter();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, this);
        return this;
    }

    protected SimpleAdapter createAdapter()
    {
        return new SimpleAdapter(fragmentActivity, viewData, layoutResource, valueKeys, viewIds);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        final Map<String, ?> data = (Map<String, ?>) adapter.getItem(itemPosition);
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        if (selectedPosition != itemPosition)
        {
            if (selectedPosition != -1)
            {
                // Detach the old fragment
                final String tag = (String) viewData.get(selectedPosition).get(KEY_TAG);
                Fragment f = fragmentManager.findFragmentByTag(tag);
                if (f != null)
                {
                    ft.detach(f);
                }
            }

            // Attach the new fragment
            final String tag = (String) data.get(KEY_TAG);
            Fragment f = fragmentManager.findFragmentByTag(tag);
            // A detached fragment stays in the manager under its tag, so only the first selection
            // creates an instance.
            if (f == null)
            {
                final String name = fragmentsByTag.get(tag);
                f = Fragment.instantiate(fragmentActivity, name);
                ft.add(fragmentContainerId, f, tag);
            }
            else
            {
                ft.attach(f);
            }
            if (!ft.isEmpty())
            {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Allows the commit even after the activity saved its state, at the cost of that
                // change possibly being lost on restore.
                ft.commitAllowingStateLoss();
            }
            selectedPosition = itemPosition;
        }
        return true;
    }
}
