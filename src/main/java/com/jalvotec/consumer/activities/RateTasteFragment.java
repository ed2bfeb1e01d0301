/*
 * Declares an empty support-library Fragment with no members or behavior.
 */
package com.jalvotec.consumer.activities;

import android.support.v4.app.Fragment;

public class RateTasteFragment extends Fragment {
}
