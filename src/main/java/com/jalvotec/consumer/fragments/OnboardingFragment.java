/*
 * Shows one onboarding page: an image, a logo, a title and a subtitle taken from a Data object
 * passed in the fragment arguments under "data". The Data theme picks the logo drawable and the
 * text colours. Light themes use white assets and dark ones black. The WITHOUT_TEXT variants hide
 * the title, and the WITH_SUBTITLE variants also colour the subtitle and turn off all-caps on both
 * texts.
 */
package com.jalvotec.consumer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.consumer.R;

import java.io.Serializable;

public class OnboardingFragment extends Fragment {
    private Data data;
    private ImageView mainImage;
    private ImageView scioLogo;
    private TextView logoText;
    private TextView logoSubtitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set, holding a Data under the key "data", before the view is created.
        // Without them getArguments returns null and this line throws.
        data = (Data) getArguments().get("data");

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_onboarding, container, false);

        mainImage = (ImageView) layout.findViewById(R.id.image);
        mainImage.setImageResource(data.getImageResource());

        scioLogo = (ImageView) layout.findViewById(R.id.scioLogo);
        logoText = (TextView) layout.findViewById(R.id.logoText);
        logoText.setText(data.getText());

        logoSubtitle = (TextView) layout.findViewById(R.id.logoSubtitle);
        logoSubtitle.setText(data.getSubtext());

        // Themes other than the WITH_SUBTITLE ones leave the subtitle's colour and caps as the
        // layout defines them. A null theme throws a NullPointerException here.
        switch (data.getTheme()) {
            case LIGHT:
                scioLogo.setImageResource(R.drawable.welcome_scio_logo_white);
                logoText.setTextColor(getResources().getColor(R.color.white));
                break;
            case LIGHT_WITHOUT_TEXT:
                scioLogo.setImageResource(R.drawable.scio_logo_topbar_white);
                logoText.setVisibility(View.GONE);
                break;
            case LIGHT_WITH_SUBTITLE:
                scioLogo.setImageResource(R.drawable.scio_logo_topbar_white);
                logoText.setTextColor(getResources().getColor(R.color.white));
                logoSubtitle.setTextColor(getResources().getColor(R.color.white));
                logoText.setAllCaps(false);
                logoSubtitle.setAllCaps(false);
                break;
            case DARK:
                scioLogo.setImageResource(R.drawable.welcome_scio_logo_black);
                logoText.setTextColor(getResources().getColor(R.color.black));
                break;
            case DARK_WITHOUT_TEXT:
                scioLogo.setImageResource(R.drawable.scio_logo_topbar);
                logoText.setVisibility(View.GONE);
                break;
            case DARK_WITH_SUBTITLE:
                scioLogo.setImageResource(R.drawable.scio_logo_topbar);
                logoText.setTextColor(getResources().getColor(R.color.black));
                logoSubtitle.setTextColor(getResources().getColor(R.color.black));
                logoText.setAllCaps(false);
                logoSubtitle.setAllCaps(false);
                break;
        }

        return layout;
    }

    /**
     * Page colour schemes: LIGHT variants pair white logo and text with the page image, DARK
     * variants black.
     */
    public enum Theme {
        DARK, LIGHT, LIGHT_WITHOUT_TEXT, DARK_WITHOUT_TEXT, DARK_WITH_SUBTITLE, LIGHT_WITH_SUBTITLE
    }

    /**
     * Serializable so that it can be stored in the argument Bundle and read back with a cast.
     */
    public static class Data implements Serializable {
        private Theme theme;
        private int imageResource;
        private String text;
        private String subtext;

        /**
         * The subtext can be set only here, since Data has no setter for it.
         */
        public Data(Theme theme, int imageResource, String text, String subtext){
            this.theme = theme;
            this.imageResource = imageResource;
            this.text = text;
            this.subtext = subtext;
        }

        public void setTheme(Theme theme) {
            this.theme = theme;
        }

        /**
         * Sets the same value that getImageResource returns and that onCreateView puts in the main
         * image.
         */
        public void setMainImage(int imageResource) {
            this.imageResource = imageResource;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Theme getTheme() {
            return theme;
        }

        public int getImageResource() {
            return imageResource;
        }

        public String getText() {
            return text;
        }

        public String getSubtext() {
            return subtext;
        }
    }
}
