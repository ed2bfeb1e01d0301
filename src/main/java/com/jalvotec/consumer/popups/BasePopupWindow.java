/*
 * Base for the app's popups. It inflates a layout through an AppTheme-wrapped context and sizes
 * the window. It dims the owning activity's content from construction until dismissal, and
 * forwards clicks on clickable views to the activity. Each instance also listens on a local
 * broadcast, so any code can close popups by tag: broadcastDismiss sends a tag, and a popup closes
 * only if that tag was added through addRequestDismissExtras. The receiver is registered in the
 * constructor and released in onDismiss, which the dismiss listener calls, so subclasses
 * overriding onDismiss must call super.
 */
package com.jalvotec.consumer.popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.widget.LayoutTraverser;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.HashSet;

public abstract class BasePopupWindow extends PopupWindow {

    /**
     * Action and extra key of the local dismiss broadcast; the extra carries the tag matched
     * against requestDismissValues.
     */
    public static final String ACTION_DISMISS = "com.jalvotec.consumer.action.dismisspopup";
    public static final String EXTRA_DISMISS_ON = "com.jalvotec.consumer.extra.dismisspopup.on";

    private static final Logger log = Logger.getLogger(BasePopupWindow.class).setLogLevel(1);

    private BaseActivity activity;
    private View relativeView;
    private View contentView;

    /**
     * Tags this popup accepts in a dismiss broadcast; empty by default, so a new popup ignores
     * every dismiss broadcast until tags are added.
     */
    private HashSet<String> requestDismissValues = new HashSet<>();

    private BroadcastReceiver dismissRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRequestDismiss(intent);
        }
    };

    /**
     * Full-width, content-height popup dimmed with the default blocked_content color.
     */
    public BasePopupWindow(BaseActivity activity, int layoutId, View relativeView) {
        this(activity, getInflater(activity).inflate(layoutId, null), relativeView);
    }

    /**
     * Despite the name, maxHeight becomes the window's fixed height, and the width wraps the
     * content instead of filling the screen.
     */
    public BasePopupWindow(BaseActivity activity, int layoutId, View relativeView, int maxHeight) {
        this(activity, getInflater(activity).inflate(layoutId, null), relativeView, WindowManager.LayoutParams.WRAP_CONTENT, maxHeight,
                activity.getResources().getColor(R.color.blocked_content));
    }

    /**
     * Full width with a caller-chosen dim color; passing MATCH_PARENT as maxHeight gives a
     * full-screen popup, as the image viewer does.
     */
    public BasePopupWindow(BaseActivity activity, int layoutId, View relativeView, int maxHeight, int blockColor) {
        this(activity, getInflater(activity).inflate(layoutId, null), relativeView, WindowManager.LayoutParams.MATCH_PARENT, maxHeight, blockColor);
    }

    /**
     * Inflating through the AppTheme wrapper means the content view carries the themed context,
     * which getContext and getResources read back.
     */
    private static LayoutInflater getInflater(BaseActivity activity) {
        return LayoutInflater.from(getContextThemeWrapper(activity));
    }
    private static Context getContextThemeWrapper(BaseActivity activity) {
        return new ContextThemeWrapper(activity, R.style.AppTheme);
    }

    private BasePopupWindow(BaseActivity activity, View contentView, View relativeView) {
        this(activity, contentView, relativeView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                activity.getResources().getColor(R.color.blocked_content));
    }

    private BasePopupWindow(BaseActivity activity, View contentView, final View relativeView, int width, int height, int blockColor) {
        super(getContextThemeWrapper(activity), null, R.style.AppTheme);
        // no attrs; the layout params are set below and AppTheme styles the content

        setContentView(contentView);
        setWidth(width);
        setHeight(height);
        // Focusable lets the popup receive key events, so the back key dismisses it.
        setFocusable(true);

        this.activity = activity;
        this.contentView = contentView;
        this.relativeView = relativeView;
        // Dimming starts here at construction, not in show; only the dismiss listener below turns
        // it off.
        this.getActivity().showBlockContent(true, false, true, blockColor);
        // getResources reads the content view, so this must follow setContentView. A background
        // together with outside-touchable lets a touch outside the popup dismiss it;
        // disableClosePopup removes both.
        this.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        this.setOutsideTouchable(true);
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The subclass hook runs first, then the dim is removed.
                BasePopupWindow.this.onDismiss();
                getActivity().showBlockContent(false);
            }
        });


        // build click listeners for this popup window
        LayoutTraverser.build(new LayoutTraverser.Processor() {

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickHandler(view);
                }
            };

            @Override
            public void process(View view) {
                // don't catch clicks from children of AdapterView
                if(view instanceof AdapterView) {
                    return;
                }

                if(view.isClickable()) {
                    log.d("add on click on: " + ViewUtils.getResourceId(view));
                    view.setOnClickListener(onClickListener);
                }

            }
        }).traverse(contentView);

        // listen on broadcast of dismiss request
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dismissRequestReceiver, new IntentFilter(ACTION_DISMISS));

    }

    public BaseActivity getActivity() {
        return activity;
    }

    public View getRelativeView() {
        return relativeView;
    }

    /**
     * Both read from the content view, so they return the themed wrapper's context and resources
     * and depend on setContentView having run.
     */
    public Context getContext() {
        return getContentView().getContext();
    }

    public Resources getResources() {
        return getContentView().getResources();
    }

    /**
     * Default for every auto-wired view; override to handle a click inside the popup instead of
     * passing it to the activity.
     */
    protected void clickHandler(View view) {
        log.d("fwd click to activity: " + ViewUtils.getResourceId(view));
        getActivity().clickHandler(view);
    }



    /**
     * Releases the dismiss receiver; runs from the dismiss listener each time the window closes.
     */
    protected void onDismiss() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dismissRequestReceiver);
    }

    public <T extends View> T viewById(int id) {
        return ViewUtils.viewById(getContentView(), id);
    }

    public <T extends View> T viewById(ViewGroup rootView, int id) {
        return ViewUtils.viewById(rootView, id);
    }

    /**
     * Does nothing without an activity or anchor. Posting to the anchor defers display to a later
     * turn of the UI thread, where the keyboard is hidden and the popup is centred with no offset.
     */
    public void show() {
        if(getActivity() == null) return;

        if(relativeView == null) return;


        relativeView.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(getActivity());
                showAtLocation(relativeView, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * A broadcast without the extra yields null, which matches only if null was added as a tag.
     * onDismissApproved still runs if dismiss throws, because the exception is only reported to
     * Crashlytics.
     */
    protected void onRequestDismiss(Intent intent) {
        String extraData = intent.getStringExtra(EXTRA_DISMISS_ON);

        if(requestDismissValues.contains(extraData)) {

            log.d("request dismiss extra data: " + extraData + " - dismiss");
            try {
                dismiss();
            } catch(Exception ex) {
                Crashlytics.logException(ex);
            }

            onDismissApproved(extraData);
        } else {
            log.d("request dismiss extra data: " + extraData + " - will not dismiss");
        }
    }

    /**
     * Empty hook for subclasses, called after a broadcast-driven dismiss with the matching tag.
     */
    protected void onDismissApproved(String extraData) {

    }

    /**
     * Duplicates collapse in the set, and it returns this for chaining; for example, adding "a"
     * and "b" makes a broadcast of either tag close the popup.
     */
    public BasePopupWindow addRequestDismissExtras(String... extraDataList) {
        for(String extraData: extraDataList) {
            requestDismissValues.add(extraData);
        }
        return this;
    }

    /**
     * Every live popup with a registered receiver gets this intent and checks the tag against its
     * own set, so one call can close several popups.
     */
    public static final void broadcastDismiss(Context context, String extraData) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(BasePopupWindow.ACTION_DISMISS);
        intent.putExtra(BasePopupWindow.EXTRA_DISMISS_ON, extraData);
        lbm.sendBroadcast(intent);
    }

    protected Prefs getPrefs() {
        return activity.getPrefs();
    }

    /**
     * Without the background and the outside-touchable flag, outside touches no longer close the
     * popup; enableClosePopup restores the constructor's settings.
     */
    public BasePopupWindow disableClosePopup() {
        setOutsideTouchable(false);
        setBackgroundDrawable(null);
        return this;
    }

    public BasePopupWindow enableClosePopup() {
        setOutsideTouchable(true);
        setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
        return this;
    }
}
