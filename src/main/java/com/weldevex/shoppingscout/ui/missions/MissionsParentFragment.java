/*
 * Base for the mission tabs: each start calls loadMissions, forcing a server fetch only when
 * setReloadOnStart has set the flag, then clears it so later starts use local data.
 */
package com.weldevex.shoppingscout.ui.missions;

import com.weldevex.shoppingscout.ui.SSFragment;

public class MissionsParentFragment extends SSFragment {
	
	private boolean reloadOnStart = false;
	
	@Override
	public void onStart() {
		super.onStart();
		loadMissions(reloadOnStart);
		if(reloadOnStart) {
			reloadOnStart = false;
		}
	}
	
	/**
	 * Empty here; subclasses override it, where force true allows a network fetch.
	 */
	protected void loadMissions(boolean force) {
	}

	public boolean isReloadOnStart() {
		return reloadOnStart;
	}

	public void setReloadOnStart(boolean reloadOnStart) {
		this.reloadOnStart = reloadOnStart;
	}
}
