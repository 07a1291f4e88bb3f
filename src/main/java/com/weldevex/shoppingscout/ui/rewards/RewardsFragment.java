/*
 * Shows the SessionM user's mPoint balance and their achievements in a list. A broadcast receiver
 * is registered for the rewards-user-changed action in onCreate and removed in onDestroy. refresh
 * reads the balance and the achievement list from the SessionM singleton, stores the list in the
 * achievements field and notifies the adapter. The inner adapter reads that same field, so
 * swapping the reference is enough to update the rows. The receiver only calls refresh once
 * onCreateView has set tvPoints, and onCreateView calls refresh itself.
 */
package com.weldevex.shoppingscout.ui.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.ui.SSFragment;
import com.sessionm.api.AchievementData;
import com.sessionm.api.SessionM;

import java.util.ArrayList;
import java.util.List;

/**
 * User rewards page
 */
public class RewardsFragment extends SSFragment {   
    
    // Find child view and basic objects
    private TextView tvPoints;
    private ListView listView;
    /**
     * The inner adapter reads the outer achievements field on every call, so it always reflects
     * whatever list refresh stored last.
     */
    private RewardsAdapter adapter = new RewardsAdapter();
    
    // Achivements
    private List<AchievementData> achievements = new ArrayList<AchievementData>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Field initializers run before onCreate, so receiver is already set here. Registering on
        // the activity in onCreate pairs with the unregister in onDestroy.
        getSherlockActivity().registerReceiver(receiver, new IntentFilter("com.weldevex.shoppingscout.ACTION_REWARDS_USER_CHANGED"));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        getSherlockActivity().unregisterReceiver(receiver);
    }
    
    private void refresh() {
        // Formats the balance as, for example, 120 into "120 mPoints".
        tvPoints.setText(String.format("%d mPoints", SessionM.getInstance().getUser().getPointBalance()));

        // This replaces the list reference rather than copying entries; the adapter sees the new
        // list on its next getCount and getView.
        achievements = SessionM.getInstance().getUser().getAchievements();
        adapter.notifyDataSetChanged();
    }
    
    // Used for receiving rewards user changed broadcast
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again even though the filter only admits this one. Before
            // onCreateView there is no view to refresh; onCreateView fills it when it runs.
            if (tvPoints != null && intent.getAction().equals("com.weldevex.shoppingscout.ACTION_REWARDS_USER_CHANGED")) {
                refresh();
            }
        };
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_rewards, container, false);
        tvPoints = (TextView) layout.findViewById(R.id.tv_points);
        
        listView = (ListView) layout.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        
        // Broadcasts that arrive before this point are ignored by the receiver, so the view is
        // filled here with the current data.
        refresh();
        
        return layout;
    }
    
    /**
     * getItem returns null and getItemId returns 0 for every row; row content comes only from
     * getView reading the achievements list.
     */
    private class RewardsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return achievements.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            // A convertView is reused only if it carries the "achievement" tag set below. Anything
            // else gets a freshly inflated row.
            if (convertView instanceof LinearLayout && "achievement".equals(convertView.getTag())) {
                layout = (LinearLayout) convertView;
            } else {
                layout = (LinearLayout) getLayoutInflater(null).inflate(R.layout.item_reward, null);
            }

            AchievementData data = achievements.get(position);
            // A null entry skips the text update and the row is returned as is.
            if (data != null) {
                TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
                // tv_name shows the point value, for example "50 mPoints", and tv_description
                // shows the achievement name.
                tvName.setText(String.format("%d mPoints", data.getMpointValue()));
                
                TextView tvDescription = (TextView) layout.findViewById(R.id.tv_description);
                tvDescription.setText(data.getName());
            }

            // The tag is set on every returned row so that later getView calls can recognise it
            // for reuse.
            layout.setTag("achievement");
            return layout;
        }

    }

}
