/*
 * Builds the app's left sliding menu for a MainActivity. init configures the menu and wires its
 * four entries to one click listener, which opens home, offline files, settings or a feedback
 * toast. While the menu slides, a canvas transformer moves an action bar button and fades the menu
 * from grayscale to full color by changing the color filter of a shared Paint. How that paint
 * reaches the menu depends on the API level: a layer paint from 17, a hardware layer plus a
 * display list rebuild through reflection on 16, and redraw requests below that. The reflection
 * lookup is cached in static fields.
 */
package com.vallavio.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.dao.CloudFileService;
import com.vallavio.ui.activity.MainActivity;
import com.vallavio.ui.activity.SettingsFragmentActivity;
import com.nineoldandroids.view.ViewHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NccSlidingMenu extends SlidingMenu {
    public static final String TAG = "NccSlidingMenu";

    /**
     * Attached to the menu's layer; its color filter is replaced on every transform.
     */
    private final Paint paint = new Paint();
    private final ColorMatrix matrix = new ColorMatrix();

    /**
     * These are static, so all instances share one lookup; sHackReady marks that it was tried and
     * sHackAvailable that it succeeded.
     */
    private static Field sRecreateDisplayList;
    private static Method sGetDisplayList;
    private static boolean sHackAvailable;
    private static boolean sHackReady;

    private MainActivity mActivity;
    private View mActionBarButton;

    public NccSlidingMenu(Activity activity) {
        super(activity, SlidingMenu.SLIDING_CONTENT);
        // The cast means the menu must be built with a MainActivity; the button may be absent,
        // which leaves the field null.
        mActivity = (MainActivity) activity;
        mActionBarButton = mActivity.findViewById(R.id.action_bar_sliding_toggle);
        init();
    }

    public void init() {
        // customize the SlidingMenu
        setMode(SlidingMenu.LEFT);
        setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        setShadowWidthRes(R.dimen.shadow_width);
        setShadowDrawable(R.drawable.shadow);

        setFadeDegree(0.35f);
        setBehindWidth((int) getResources().getDimension(R.dimen.sliding_menu_width));

        setMenu(R.layout.sliding_menu_layout);

        // onSlidingMenuClick is already assigned here, because field initializers run before the
        // constructor calls init.
        findViewById(R.id.sliding_menu_home).setOnClickListener(onSlidingMenuClick);
        findViewById(R.id.sliding_menu_settings).setOnClickListener(onSlidingMenuClick);
        findViewById(R.id.sliding_menu_feedback).setOnClickListener(onSlidingMenuClick);
        findViewById(R.id.sliding_menu_offline_files).setOnClickListener(onSlidingMenuClick);
        setBehindCanvasTransformer(new CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                if (mActionBarButton != null) {
                    // The button moves by the width difference times how far the menu is open:
                    // with 48 opened and 8 closed, half open gives x = 20.
                    int closedWidth = (int) getContext().getResources().getDimension(R.dimen.action_bar_slide_closed_width);
                    int openedWidth = (int) getContext().getResources().getDimension(R.dimen.action_bar_slide_opened_width);
                    ViewHelper.setX(mActionBarButton, (openedWidth - closedWidth) * percentOpen);
                }
                boolean API_17 = Build.VERSION.SDK_INT >= 17;
                boolean API_16 = Build.VERSION.SDK_INT == 16;
                boolean API_11 = Build.VERSION.SDK_INT >= 11;

                // Only API 16 needs the reflection fields; prepareLayerHack runs its lookup just
                // once.
                if (API_16) {
                    prepareLayerHack();
                }
                if (API_11) {
                    manageLayersUp(percentOpen);
                }
                updateColorFilter(percentOpen);
                updatePaint(API_17, API_16);
            }
        });
    }


    private static void prepareLayerHack() {
        if (!sHackReady) {
            try {
                // Looks up a hidden View field and method; if either is missing, sHackAvailable
                // stays false.
                sRecreateDisplayList = View.class.getDeclaredField("mRecreateDisplayList");
                sRecreateDisplayList.setAccessible(true);
                sGetDisplayList = View.class.getDeclaredMethod("getDisplayList", (Class[]) null);
                sGetDisplayList.setAccessible(true);
                sHackAvailable = true;
            } catch (NoSuchFieldException | NoSuchMethodException e) {
            }
            // Set even when the lookup fails, so it is never retried.
            sHackReady = true;
        }
    }

    @TargetApi(17)
    private void updatePaint(boolean API_17, boolean API_16) {
        final View backView = getMenu();
        // From 17 the layer paint is set again to pick up the new filter; below that, the parent
        // is asked to redraw the menu's area.
        if (API_17) {
            backView.setLayerPaint(paint);
        } else {
            if (API_16) {
                if (sHackAvailable) {
                    try {
                        // Forces the menu's display list to be rebuilt so the changed paint is
                        // used.
                        sRecreateDisplayList.setBoolean(backView, true);
                        sGetDisplayList.invoke(backView, (Object[])null);
                    } catch (IllegalArgumentException
                            | IllegalAccessException | InvocationTargetException e) {
                    }
                } else {
                    getMenu().invalidate();
                }
            }
            ((View) backView.getParent()).postInvalidate(
                    backView.getLeft(),
                    backView.getTop(),
                    backView.getRight(),
                    backView.getBottom()
            );
        }
    }

    private void updateColorFilter(float percentOpen) {
        // Saturation follows how open the menu is: 0 is grayscale, 1 is full color and 0.5 is half
        // saturated.
        matrix.setSaturation(percentOpen);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);
    }

    @TargetApi(11)
    private void manageLayersUp(float percentOpen) {
        // True only strictly between closed and fully open, so a hardware layer is used only while
        // sliding.
        final boolean openLayer = percentOpen > 0.0f && percentOpen < 1.0f;
        int layerType = openLayer ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;

        // Changes layers only on a transition, not every frame, and the menu follows the content's
        // layer type. The paint, whose filter is updated in place, is attached here only up to API
        // 16; from API 17 updatePaint sets it on the menu's layer.
        if (layerType != getContent().getLayerType()) {
            getContent().setLayerType(layerType, null);
            getMenu().setLayerType(layerType, Build.VERSION.SDK_INT <= 16?paint:null);
        }
    }

    private OnClickListener onSlidingMenuClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each id maps to one of the public show methods; any other id is ignored.
            switch (v.getId()) {
                case R.id.sliding_menu_home:
                    NccSlidingMenu.this.showHome();
                    break;
                case R.id.sliding_menu_offline_files:
                    NccSlidingMenu.this.showOfflineFiles();
                    break;
                case R.id.sliding_menu_settings:
                    NccSlidingMenu.this.showSettings();
                    break;
                case R.id.sliding_menu_feedback:
                    NccSlidingMenu.this.showFeedBackScreen();
                    break;
            }
        }
    };

    public void showHome() {
        // Closes with animation, then opens the cloud root path.
        toggle(true);
        CloudFile homeFolder = CloudFileService.from(getContext()).findFileByPath("/");
        mActivity.moveToDir(homeFolder);
    }

    public void showSettings() {
        toggle(false);
        // Closes without animation. MainActivity receives the result under REQUEST_SETTINGS.
        mActivity.startActivityForResult(new Intent(mActivity, SettingsFragmentActivity.class), MainActivity.REQUEST_SETTINGS);
    }

    public void showFeedBackScreen() {
        // Only shows a long toast centered on the screen.
        Toast msg = Toast.makeText(getContext(), "Five Stars feedback was sent ;)) Thanks", Toast.LENGTH_LONG);
        msg.setGravity(Gravity.CENTER, 0, 0);
        msg.show();
    }

    public void showOfflineFiles() {
        toggle(true);
        // Closes with animation, then opens offline files with an empty string argument.
        mActivity.showOfflineFiles("");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only passes the size change on to the base class.
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
