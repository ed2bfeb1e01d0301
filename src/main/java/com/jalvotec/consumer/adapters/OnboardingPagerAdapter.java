/*
 * Supplies the circular onboarding pager with one OnboardingFragment per data item, handing the
 * item to the fragment as a Serializable argument under the key "data".
 */
package com.jalvotec.consumer.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalvotec.consumer.fragments.OnboardingFragment;
import com.tobishiba.circularviewpager.library.BaseCircularViewPagerAdapter;

import java.util.List;

public class OnboardingPagerAdapter extends BaseCircularViewPagerAdapter<OnboardingFragment.Data> {
    private OnboardingFragment.Data currentData;

    public OnboardingFragment.Data getCurrentData() {
        return currentData;
    }

    public OnboardingPagerAdapter(FragmentManager fragmentManager, List<OnboardingFragment.Data> items){
        super(fragmentManager, items);
    }

    @Override
    protected Fragment getFragmentForItem(OnboardingFragment.Data item) {
        OnboardingFragment fragment =  new OnboardingFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", item);
        fragment.setArguments(args);
        // Updated every time a fragment is built, so it holds the item of the most recently
        // created page. That depends on when the pager asks for fragments, not on which page is on
        // screen.
        currentData = item;
        return fragment;
    }
}
