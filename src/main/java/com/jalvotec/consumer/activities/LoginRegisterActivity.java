/*
 * Runs the entry screen with the signup and login buttons. In full mode it fills a looping
 * ViewPager with onboarding slides, and it drives a dot indicator through a second, off-screen
 * ViewPager that only tracks the page count. The real pager's page listener copies each selection,
 * shifted by one, into that hidden pager. Auto-scroll is a chain of delayed Handler posts: onPause
 * cancels it, onResume restarts it, and each page the indicator reports as selected restarts the
 * delay. In single-app mode it only shows a logo and skips the pager setup.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.widgets.FixedSpeedScroller;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.adapters.OnboardingPagerAdapter;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.fragments.OnboardingFragment;
import com.jalvotec.consumer.widgets.NoTouchCirclePageIndicator;
import com.tobishiba.circularviewpager.library.CircularViewPagerHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LoginRegisterActivity extends BaseActivity  {

    /**
     * Time in milliseconds between automatic page advances.
     */
    private static final long DELAY = 3000;
    private ViewPager pager;
    private NoTouchCirclePageIndicator circlePageIndicator;
    private Handler handler = new Handler();
    /**
     * Set only once auto-scroll has started, so onResume restarts the timer only when there is
     * more than one slide.
     */
    private boolean autoScrolling;

    @Override
    protected boolean isProtected() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFloatingFeedback(false);
        getTitleBarView().hide();
        setContentView(R.layout.activity_login_register);

        pager = viewById(R.id.pager);
        circlePageIndicator = viewById(R.id.indicator);

        // The early return skips the slide list, the button tinting and all pager setup, so none
        // of the other fields besides pager and circlePageIndicator are set up in this mode.
        if(AppletsConstants.isSingleAppMode()) {
            findViewById(R.id.root).setBackgroundColor(getResources().getColor(R.color.body_fat_background_color));
            ViewUtils.setVisibility(View.GONE, findViewById(R.id.pager), findViewById(R.id.indicator), findViewById(R.id.learnMore));
            ViewUtils.setVisibility(View.VISIBLE, findViewById(R.id.logo_image));
            return;
        }

        List<OnboardingFragment.Data> list = new ArrayList<>();

        if(Global.IS_REVEAL_SINGLE_APP) {
            ViewUtils.setVisibility(View.GONE, findViewById(R.id.learnMore));
            ViewUtils.setVisibility(View.GONE, findViewById(R.id.logo_image));
            // With a single branded slide, list.size() is 1, so no indicator dots or auto-scroll
            // are set up below.
            list.add(new OnboardingFragment.Data(OnboardingFragment.Theme.DARK_WITHOUT_TEXT, R.drawable.branded_logo, "", ""));
        } else if(Global.IS_EUROFINS_SINGLE_APP) {
            ViewUtils.setVisibility(View.GONE, findViewById(R.id.learnMore));
            ViewUtils.setVisibility(View.GONE, findViewById(R.id.logo_image));
            // Signup is hidden here, and clickHandler also ignores signup clicks under this same
            // flag.
            ViewUtils.setVisibility(View.GONE, findViewById(R.id.signup));
            list.add(new OnboardingFragment.Data(OnboardingFragment.Theme.DARK_WITHOUT_TEXT, R.drawable.branded_logo, "", ""));
        }else {
            list.add(new OnboardingFragment.Data(OnboardingFragment.Theme.DARK, R.drawable.cheese_pic1, getString(R.string.onboarding_cheese_text), ""));
            list.add(new OnboardingFragment.Data(OnboardingFragment.Theme.LIGHT, R.drawable.pills_pic1, getString(R.string.onboarding_pills_text), ""));
            list.add(new OnboardingFragment.Data(OnboardingFragment.Theme.LIGHT, R.drawable.workshop_pic, getString(R.string.onboarding_spices_text), ""));
        }

        // Built from the same list, so the indicator shows one dot per slide while the real pager
        // can use its own positions.
        final ViewPager fakePager = createFakePagerForCircleIndicator(list);

        // Alpha byte 0x70 is 112 of 255, which is about 44% opacity.
        final int mask = 0x70000000;
        int blueColor = getResources().getColor(R.color.primary_color);
        blueColor &= 0x00FFFFFF ; //clear the alpha from the original color
        // Keeps the primary colour's RGB and swaps in the mask's alpha, e.g. 0xFF2196F3 becomes
        // 0x002196F3 and then 0x702196F3.
        int OnboardingBtnColorBackground = blueColor | mask ;

        viewById(R.id.signup).setBackgroundColor(OnboardingBtnColorBackground);
        viewById(R.id.login).setBackgroundColor(OnboardingBtnColorBackground);

        initPager(list, fakePager);

        setupPagerSpeed();

        if (list.size() > 1) { // don't add circles in case of just one screen
            initCirclePagerIndicator(fakePager);
            beginAutoScroll();
        }

    }

    @Override
    protected void onResume() {
        ViewUtils.hideKeyboard(this);
        super.onResume();
        if (autoScrolling) {
            // Clears any delay still pending before a new one is posted, so only one advance is
            // ever queued.
            handler.removeCallbacksAndMessages(null);
            nextItem();
        }

    }

    @Override
    protected void onPause() {
        // Stops the delayed advance from moving the pager while the screen is not visible.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void initCirclePagerIndicator(ViewPager fakePager) {
        circlePageIndicator.setViewPager(fakePager);
        circlePageIndicator.setPageColor(getResources().getColor(R.color.blue));
        circlePageIndicator.setFillColor(getResources().getColor(R.color.onboarding_circle_page_color));
        circlePageIndicator.setStrokeColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Uses reflection to replace ViewPager's private mScroller with a FixedSpeedScroller, which
     * changes how long a page transition takes.
     */
    private void setupPagerSpeed() {
        if (pager == null) return;
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext());
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    private void initPager(List<OnboardingFragment.Data> list, final ViewPager fakePager) {
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getSupportFragmentManager(), list);
        if (pager == null) return;
        pager.setAdapter(adapter);
        // The circular handler comes first, and the listener below then mirrors each selection
        // into the indicator's pager.
        pager.addOnPageChangeListener(new CircularViewPagerHandler(pager));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Indicator positions are taken as one behind the real pager's positions, e.g.
                // real position 1 becomes dot 0.
                fakePager.setCurrentItem(position-1);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @NonNull
    private ViewPager createFakePagerForCircleIndicator(final List<OnboardingFragment.Data> list) {
        ViewPager fakePager = new ViewPager(LoginRegisterActivity.this);
        fakePager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return false;
            }
        });
        return fakePager;
    }

    private void beginAutoScroll() {

        // Each page the indicator reports as selected cancels the pending advance and schedules
        // the next one, which keeps the 3-second chain going after both automatic and manual
        // changes.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                handler.removeCallbacksAndMessages(null);
                nextItem();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        autoScrolling = true;
        nextItem();
    }

    @Override
    public void clickHandler(View v) {

        switch (v.getId()) {
            case R.id.learnMore:
                        Intent intent = new Intent(this, ScioWebViewActivity.class);
                        intent.putExtra("extra.url", getString(R.string.onboarding_learn_more_url));
                        startActivity(intent);
                break;

            case R.id.signup:
                // Signup clicks do nothing under this flag.
                if(Global.IS_EUROFINS_SINGLE_APP){
                    break;
                }
                // Recorded before leaving the screen, whichever signup route is taken.
                getPrefs().setSawOnboarding(true);
                if(Global.ALLOW_EXTERNAL_REGISTRATION){
                    // Opens the link externally without requesting a result, so this screen stays
                    // open.
                    Intent intentReg = new Intent(Intent.ACTION_VIEW);
                    intentReg.setData(Uri.parse(getString(R.string.buy_scio_link)));
                    startActivity(intentReg);
                }else {
                    startActivityForResult(new Intent(LoginRegisterActivity.this, RegisterActivity.class), 1002);
                }
                break;

            case R.id.login:
                getPrefs().setSawOnboarding(true);
                startActivityForResult(new Intent(LoginRegisterActivity.this, LoginActivity.class), 1002);
                break;

            default:
                super.clickHandler(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both login and registration are started with request code 1002, so their results are
        // handled here.
        if (requestCode == 1002) {
            if (RESULT_OK == resultCode) {
                // A successful login or registration closes this screen.
                finish();
            } else if(1013 == resultCode){
                getPrefs().setSawOnboarding(true);
                // Result code 1013 sends the user on to registration with the same request code,
                // so its result also comes back here.
                startActivityForResult(new Intent(LoginRegisterActivity.this, RegisterActivity.class), 1002);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void nextItem()  {
        // Posts one advance after DELAY; more advances happen only when the page-selected listener
        // or onResume calls this again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pager == null) return;
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        }, DELAY);
    }

}
