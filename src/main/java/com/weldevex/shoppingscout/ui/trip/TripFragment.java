/*
 * Base for the trip fragments: refresh and onLoadPrices are empty hooks TripActivity calls, and
 * onResume refreshes unless prices are still loading.
 */
package com.weldevex.shoppingscout.ui.trip;

import com.weldevex.shoppingscout.ui.SSFragment;

public class TripFragment extends SSFragment {

	public void refresh() {
	}
	
	public void onLoadPrices() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (!getTripActivity().isLoading()){
			refresh();	
		}		
	}
	
	protected TripActivity getTripActivity(){
		return (TripActivity)getActivity();
	}
}
