/*
 * Reward card that inflates its own layout, shows one AchievementData and reports the user's
 * choice to an SSAchievementActivityListener. setData fills the name, the message, a "+points"
 * label and the icon, which is loaded through SSImageLoader. Tapping the header or the skip button
 * calls onComplete(true); tapping claim calls onComplete(false). Taps before a listener is set do
 * nothing.
 */
package com.weldevex.shoppingscout.ui.rewards;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;
import com.weldevex.shoppingscout.SSAchievementActivity;
import com.weldevex.shoppingscout.SSImageLoader;
import com.weldevex.shoppingscout.utils.MyUtils;
import com.sessionm.api.AchievementData;

public class RewardsView extends LinearLayout {
    
    // Find child views
    private TextView tvName, tvDescription, tvPoints;
    private ImageView ivIcon;
    private Button btnClaim, btnSkip;
    
    // Rewards data
    private AchievementData data;
    
    // Rewards action listener
    private SSAchievementActivity.SSAchievementActivityListener listener;
    

    public RewardsView(Context context) {
        super(context);
        
        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
        // Inflating with this as the root attaches the layout's children to this view, so the
        // findViewById calls below resolve against them.
        inflater.inflate(R.layout.view_rewards, this);
        
        tvName = (TextView) findViewById(R.id.tv_name);
        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvPoints = (TextView) findViewById(R.id.tv_points);
        
        // Tapping the header dismisses the rewards
        View layoutHeader = findViewById(R.id.layout_header);
        layoutHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onComplete(true);
                }
            }
        });
        
        // Claim button
        btnClaim = (Button) findViewById(R.id.btn_claim);
        // The claim button gets a rounded orange background built by MyUtils instead of the one
        // from the layout.
        MyUtils.setViewBackgroundDrawable(btnClaim, MyUtils.getRoundedBackground(context, getResources()
                .getColor(R.color.orange), 3, 3, 3, 3));
        btnClaim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Claim is the only action that passes false; the header and skip both pass
                    // true.
                    listener.onComplete(false);
                }
            }
        });
        
        // Skip button
        btnSkip = (Button) findViewById(R.id.btn_skip);
        // ORing in the flag keeps the button's existing paint flags and adds underlining.
        btnSkip.setPaintFlags(btnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onComplete(true);
                }
            }
        });
        
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
    }

    public AchievementData getData() {
        return data;
    }

    public void setData(AchievementData data) {
        // data is dereferenced straight away, so null throws a NullPointerException. The value
        // kept here is what getData returns.
        this.data = data;

        tvName.setText(data.getName());
        tvDescription.setText(data.getMessage());
        // For example, an mPoint value of 50 shows as "+50".
        tvPoints.setText(String.format("+%d", data.getMpointValue()));
        
        SSImageLoader.displayImage(data.getAchievementIconURL(), ivIcon);
    }

    public SSAchievementActivity.SSAchievementActivityListener getListener() {
        return listener;
    }

    public void setListener(SSAchievementActivity.SSAchievementActivityListener listener) {
        this.listener = listener;
    }
}
