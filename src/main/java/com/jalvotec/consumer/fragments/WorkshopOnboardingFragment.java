/*
 * Shows one onboarding page made of an image resource, a body text and a title. Callers store
 * these through the setters before the view is created, because onCreateView copies them into the
 * views only once, and later setter calls do not change what is shown.
 */
package com.jalvotec.consumer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.consumer.R;

public class WorkshopOnboardingFragment extends Fragment {
    private ImageView image;
    private int imageResource;
    private TextView text;
    private String textText;
    private TextView title;
    private String titleText;


    public void setImage(int image){
        this.imageResource=image;
    }

    public void setText(String text){
        this.textText=text;
    }

    public void setTitle(String title) {this.titleText = title ;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the root element of the tips layout to be a LinearLayout, or inflation
        // here throws ClassCastException.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_tips, container, false);

        image=(ImageView) rootView.findViewById(R.id.image);
        image.setImageResource(imageResource);

        text =(TextView) rootView.findViewById(R.id.text);
        text.setText(textText);

        title =(TextView) rootView.findViewById(R.id.title);
        title.setText(titleText);

        return rootView;
    }
}
