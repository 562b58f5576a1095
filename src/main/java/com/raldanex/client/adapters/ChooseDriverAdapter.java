/*
 * Holds a growing and shrinking set of driver-offer pages for a pager and keeps the owning
 * ChooseDriverActivity in step with it. Pages are added with addNewDriver and removed by driver id
 * with removeDriver; after each change the adapter refreshes the pager and tells the activity
 * whether to show the navigation arrows. When the last page goes away it hides the chooser layout,
 * and it cancels the order unless the activity's countdown has started. Button actions in a page
 * reach the activity through cancelOrder, alertSwitchCompany and acceptDriver.
 */
package com.raldanex.client.adapters;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.fragments.ChooseDriverFragment;

import java.util.ArrayList;

public class ChooseDriverAdapter extends FragmentStatePagerAdapter {

    private final ChooseDriverActivity context;
    private final ArrayList<ChooseDriverFragment> fragments = new ArrayList<>();


    public ChooseDriverAdapter(FragmentManager fm, ChooseDriverActivity context) {
        super(fm);
        this.context = context;
    }


    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public ChooseDriverFragment getItem(int position) {
        return  fragments.get(position);
    }

    /**
     * The fragment gets a back reference to this adapter so its buttons can call the forwarding
     * methods below; the stamp is the current time in milliseconds.
     */
    public void addNewDriver(int driver_id, String details){
        ChooseDriverFragment newFragment = new ChooseDriverFragment();
        newFragment.adapter = this;
        newFragment.setInfo(details);
        newFragment.setTime(System.currentTimeMillis());
        Log.d("driver set Time:"+System.currentTimeMillis());
        fragments.add(newFragment);
        Log.d("fragment added"+driver_id+"count is "+getCount());
        notifyDataSetChanged();
        // Arrows are shown only when there are two or more pages to swipe between.
        if(getCount()>1)
            context.showArrows(true);
        else
            context.showArrows(false);
    }

    public void removeDriver(int driver_id){
        ChooseDriverFragment selectedDriver = null;
        // The loop does not break, so if several pages share the id, the last match is removed.
        for(ChooseDriverFragment fragmet : fragments){
            if(fragmet.driver_id==driver_id)
                selectedDriver = fragmet;
        }
        if(selectedDriver != null){
            selectedDriver.cleanup();
            fragments.remove(selectedDriver);
        }
        // A failed refresh is only logged, so the empty-list checks below still run.
        try {
            notifyDataSetChanged();
        }catch (IllegalStateException e){
            Log.printStackTrace(e);
        }
        Log.d("fragment removed"+driver_id+"count is "+getCount());
        if(getCount()==0){
            context.chooseDriverLayout.setVisibility(View.GONE);
        }
        // With no drivers left, the order is cancelled only if the countdown has not been started.
        if(getCount()==0 && !context.countDown.isStarted()){
            context.cancelOrder();
        }
        if(getCount()>1)
            context.showArrows(true);
        else
            context.showArrows(false);
    }

    public void cancelOrder(){
        context.cancelOrder();
    }

    public void alertSwitchCompany(){
        context.alertSecondComapany();
    }

    public void acceptDriver(int driver_id, Bundle orderData){
        context.acceptDriver(driver_id, orderData);
    }

    public void cleanup(){
        for(ChooseDriverFragment fragmet : fragments){
            fragmet.cleanup();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager rebuild every page on each refresh, so removed
        // fragments are not shown at their old positions.
        return POSITION_NONE;
    }

}
