/*
 * Supplies a view pager with three onboarding pages. Each page is a WorkshopOnboardingFragment
 * that the constructor creates once and gives an image, text and title. The pager then asks for
 * pages by position and for the page count, and both answers come from the same list.
 */
package com.jalvotec.consumer.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.fragments.WorkshopOnboardingFragment;

import java.util.ArrayList;
import java.util.List;

public class WorkshopOnboardingPagerAdapter extends FragmentStatePagerAdapter {

    private List<WorkshopOnboardingFragment> workshopOnboardingFragments = new ArrayList<>();

    /**
     * Builds every page up front, so list order is display order: position 0 shows spin1, position
     * 1 shows spin2 and position 2 shows spin3.
     */
    public WorkshopOnboardingPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        WorkshopOnboardingFragment fragment = new WorkshopOnboardingFragment();
        fragment.setImage(R.drawable.spin1);
        fragment.setText("Text 1");
        fragment.setTitle("Title 1");
        workshopOnboardingFragments.add(fragment);

        fragment = new WorkshopOnboardingFragment();
        fragment.setImage(R.drawable.spin2);
        fragment.setText("Text 2");
        fragment.setTitle("Title 2");
        workshopOnboardingFragments.add(fragment);

        fragment = new WorkshopOnboardingFragment();
        fragment.setImage(R.drawable.spin3);
        fragment.setText("Text 3");
        fragment.setTitle("Title 3");
        workshopOnboardingFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same pre-built instance each time a position is asked for. Positions outside
        // 0 to 2 throw IndexOutOfBoundsException from the list.
        return workshopOnboardingFragments.get(position);
    }

    @Override
    public int getCount() {
        return workshopOnboardingFragments.size();
    }

}
