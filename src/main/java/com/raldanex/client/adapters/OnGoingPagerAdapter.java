/*
 * Keeps one details page per ongoing order for a pager and lets callers add, look up and remove
 * them. Pages are looked up by order id or driver id; removal calls the fragment's remove before
 * it leaves the list, and every change refreshes the pager. The public orderControler field is
 * handed to each fragment when it is added, so it must be set before orders are added.
 */
package com.raldanex.client.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.contollers.OnGoingOrderControler;
import com.raldanex.client.fragments.OnGoingDetailsFragment;

import java.util.ArrayList;
import java.util.List;

public class OnGoingPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Public and read by callers directly; add and remove through the methods below so the pager
     * is refreshed.
     */
    public final List<OnGoingDetailsFragment> onGoingDetailsFragments = new ArrayList<>();


    public OnGoingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return onGoingDetailsFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
            return onGoingDetailsFragments.get(position);
    }

    /**
     * Synchronized on the adapter, so two removals cannot change the list at the same time.
     */
    private synchronized void removeOrderAt(int position){
        // Returns with no change on an empty list or a negative position, which covers the -1
        // passed when no order matched.
        if(getCount()==0 || position > getCount() || position<0)
            return;
        Log.d("remove timer");
        onGoingDetailsFragments.get(position).remove();
        Log.d("remove order");
        onGoingDetailsFragments.remove(position);
        notifyDataSetChanged();
    }

    public void removeAll(){
        if(onGoingDetailsFragments!=null && onGoingDetailsFragments.size()>0)
            for (OnGoingDetailsFragment fragment : onGoingDetailsFragments){
                fragment.remove();
            }
        onGoingDetailsFragments.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the first page whose order id matches; if none does, the position stays -1 and
     * nothing is removed.
     */
    public void removeOrderDetails(int id_order){
        int position = -1;
        for(int i = 0; i< onGoingDetailsFragments.size(); i++){
            if(onGoingDetailsFragments.get(i).id_order == id_order){
                position = i;
                Log.d("got position"+i);
                break;
            }
        }
        removeOrderAt(position);
    }

    public void addNewOnGoingOrder(Bundle orderDetails){
        OnGoingDetailsFragment fragment = new OnGoingDetailsFragment();
        fragment.setArguments(orderDetails);
        // The controller is copied at add time; changing orderControler later does not reach pages
        // added before.
        fragment.onGoingOrderControler = orderControler;
        onGoingDetailsFragments.add(fragment);
        notifyDataSetChanged();
    }

    /**
     * Returns the first page for that driver, or null when none is found.
     */
    public OnGoingDetailsFragment getOrderbyDriverId(int driver_id){
        for(OnGoingDetailsFragment fragment : onGoingDetailsFragments){
            if(fragment.id_driver == driver_id)
                return fragment;
        }
        return null;
    }

    public OnGoingDetailsFragment getOrderbyOrderId(int order_id){
        for(OnGoingDetailsFragment fragment : onGoingDetailsFragments){
            if(fragment.id_order == order_id)
                return fragment;
        }
        return null;
    }

    public OnGoingOrderControler orderControler;

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild all pages on each refresh, so removed orders do
        // not stay on screen.
        return POSITION_NONE;
    }
}
