/*
 * Builds action-bar tabs that each swap a fragment into one container view. Callers chain
 * addTabFragment calls, which record each tag's fragment class name and create a tab carrying that
 * tag, then call activate to switch the bar to tab mode and attach the tabs in the order they were
 * added. The helper is the listener for every tab it creates. On selection it reads the tab's tag,
 * reuses the fragment the manager already holds under that tag or instantiates one from the
 * recorded class name, and puts it in the container.
 */
package com.evvitra.android.airshop.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class TabNavigationHelper implements TabListener {
	/**
	 * Maps each tag to a fragment class name, in insertion order. A repeated tag overwrites the
	 * earlier class, so both tabs with that tag show the later class.
	 */
	private Map<String, String> fragments = Maps.newLinkedHashMap();
	private List<Tab> tabs = Lists.newArrayList();

	private final FragmentActivity fragmentActivity;
	private final ActionBar actionBar;
	private final int fragmentContainerId;
	private final FragmentManager fragmentManager;

	public TabNavigationHelper(SherlockFragmentActivity fragmentActivity, int fragmentContainerId) {
		this.fragmentActivity = fragmentActivity;
		this.actionBar = fragmentActivity.getSupportActionBar();
		this.fragmentContainerId = fragmentContainerId;
		this.fragmentManager = fragmentActivity.getSupportFragmentManager();
	}

	public int getTabCount() {
		return tabs.size();
	}

	public Map<String, String> getFragments() {
		return fragments;
	}

	public TabNavigationHelper addTabFragment(String tag, int labelResourceId, Class<? extends Fragment> fragmentClass) {
		return addTabFragment(tag, fragmentActivity.getString(labelResourceId), fragmentClass);
	}

	public TabNavigationHelper addTabFragment(String tag, String label, Class<? extends Fragment> fragmentClass) {
		fragments.put(tag, fragmentClass.getName());
		tabs.add(actionBar.newTab().setText(label).setTag(tag).setTabListener(this));
		return this;
	}

	/**
	 * Only tabs created before this call are attached by it.
	 */
	public void activate() {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for (Tab tab : tabs) {
			actionBar.addTab(tab);
		}
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
        String tag = (String) tab.getTag();

        // A fragment the manager still holds under this tag is reused rather than creating a
        // second instance.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(fragmentActivity, fragments.get(tag));
        }
		
        // Replacing under the tag is what lets the findFragmentByTag lookup above find this
        // fragment.
        ft.replace(fragmentContainerId, fragment, tag);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// No action required.
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		// No action required.
	}
}
