/*
 * Shows a round, draggable call button as a system overlay, with a dismiss target at the bottom of
 * the screen. All state is static, so other code calls setPhoneNumber and then show(context)
 * without a service instance. show rebuilds both views and attaches a touch listener. A tap calls
 * the stored number through Actions.callTo. A drag that passes a threshold moves the button and
 * reveals the target. Dropping the button on the target resets the saved position and removes both
 * overlays; dropping it anywhere else saves its position in shared preferences. hide, onDestroy
 * and onTaskRemoved tear the overlays down.
 */
package com.lorrivio.kuryr.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.R;
import com.lorrivio.kuryr.Tools.Actions;

public class FloatButtonService extends Service {

    /**
     * Set in onCreate.
     */
    protected static FloatButtonService instance = null;
    private static Context appCont = null;
    private static WindowManager windowManager;
    private static ImageView floatButton, hideArea;
    private static WindowManager.LayoutParams params;
    private static WindowManager.LayoutParams paramsHide;

    /**
     * Shared between the touch listener and isMoved. It becomes true once a drag passes the
     * threshold and is cleared on the next DOWN or UP.
     */
    private static Boolean moved = false;
    private static String phoneNumber = null;

    static Boolean isMoved() {
        return moved;
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Works even when nothing is shown, because removeFromWindow skips null views.
     */
    public static void hide() {
        removeFromWindow(floatButton);
        floatButton = null;
        removeFromWindow(hideArea);
        hideArea = null;
    }

    /**
     * Builds screen rectangles from getLocationOnScreen and the measured sizes. A view at
     * (100,100) sized 50x50 and a view at (140,140) sized 20x20 overlap, so this returns true.
     */
    public static Boolean isIntersecting(View view1, View view2) {
        int[] view1Location = new int[2];
        int[] view2Location = new int[2];
        view1.getLocationOnScreen(view1Location);
        view2.getLocationOnScreen(view2Location);
        return new Rect(view1Location[0], view1Location[1], view1Location[0] + view1.getMeasuredWidth(), view1Location[1] + view1.getMeasuredHeight())
                .intersect(new Rect(view2Location[0], view2Location[1], view2Location[0] + view2.getMeasuredWidth(), view2Location[1] +
                        view2.getMeasuredHeight()));
    }

    /**
     * Uses the view's own context to get the WindowManager. Failures, such as removing a view that
     * is not attached, are printed and swallowed.
     */
    private static void removeFromWindow(View view) {
        if (view == null) return;
        try {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(WINDOW_SERVICE);
            wm.removeView(view);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void setPhoneNumber(String theNumber) {
        phoneNumber = theNumber;
    }

    /**
     * The parameter shadows the static appCont and is copied into it below. Without overlay
     * permission this returns silently.
     */
    public static void show(Context appCont) {

        if (!Settings.canDrawOverlays(appCont)) return;
        // An empty or missing number removes any existing overlay instead of showing one.
        if (phoneNumber == null || phoneNumber.length() < 1) {
            hide();
            return;
        }
        // Removes the current button first, so repeated calls do not stack overlays.
        if (floatButton != null) hide();
        FloatButtonService.appCont = appCont;
        windowManager = (WindowManager) appCont.getSystemService(WINDOW_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCont);

        // These plain ImageViews only load the drawable and background. Both are copied into
        // RoundedImageViews and then replaced at the reassignments below.
        floatButton = new ImageView(appCont);
        floatButton.setImageResource(R.drawable.ic_call_white_48dp);
        floatButton.setBackgroundColor(Color.parseColor("#002855"));
        floatButton.setPadding(5, 5, 5, 5);

        hideArea = new ImageView(appCont);
        hideArea.setImageResource(R.drawable.ic_highlight_off_black_48dp);

        RoundedImageView floatButtonNew = new RoundedImageView(appCont);
        floatButtonNew.setPadding(10, 10, 10, 10);
        floatButtonNew.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        floatButtonNew.setCornerRadius(10F);
        floatButtonNew.mutateBackground(true);

        floatButtonNew.setImageDrawable(floatButton.getDrawable());
        floatButtonNew.setBackground(floatButton.getBackground());

        floatButtonNew.setOval(true);
        floatButtonNew.setTileModeX(Shader.TileMode.REPEAT);
        floatButtonNew.setTileModeY(Shader.TileMode.REPEAT);

        RoundedImageView hideAreaNew = new RoundedImageView(appCont);
        hideAreaNew.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        hideAreaNew.setCornerRadius(10F);
        hideAreaNew.mutateBackground(true);
        hideAreaNew.setImageDrawable(hideArea.getDrawable());
        hideAreaNew.setBackground(hideArea.getBackground());
        hideAreaNew.setOval(true); // делаем круглой
        hideAreaNew.setBorderColor(Color.parseColor("#000000")); // красим границу
        hideAreaNew.setBorderWidth(3F);
        hideAreaNew.setTileModeX(Shader.TileMode.REPEAT);
        hideAreaNew.setTileModeY(Shader.TileMode.REPEAT);
        floatButton = floatButtonNew;
        hideArea = hideAreaNew;

        // FLAG_NOT_FOCUSABLE leaves key input with whatever window lies under the button.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        paramsHide = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With RIGHT gravity, x counts in from the right edge, so a larger x moves the button
        // left.
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // Defaults are 50 px in from the right edge and an offset of -50 from the vertical centre.
        params.x = prefs.getInt(Config.FLOAT_BUTTON_X_INT, 50);
        params.y = prefs.getInt(Config.FLOAT_BUTTON_Y_INT, -50);

        // With BOTTOM gravity, y = 50 places the target 50 px above the bottom edge, centred
        // horizontally.
        paramsHide.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        paramsHide.x = 0;
        paramsHide.y = 50;

        floatButton.setOnTouchListener(new View.OnTouchListener() {
            // Snapshot taken on ACTION_DOWN. Each move is measured against it.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Places the call at once and skips the drag handling.
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        Actions.callTo(appCont, phoneNumber, true);
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        moved = false;

                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        // Uses the sum of horizontal and vertical travel. Moving 30 px right and
                        // 25 px down gives 55 > 50, which starts the drag. After that the button
                        // follows every move with no threshold.
                        if (Math.abs(event.getRawX() - initialTouchX) + Math.abs(event.getRawY() - initialTouchY) > 50 || isMoved()) {
                            hideArea.setVisibility(View.VISIBLE);
                            moved = true;
                            //Calculate the X and Y coordinates of the view.
                            params.x = initialX - (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        }
                        // Runs below the threshold too, with params unchanged.
                        windowManager.updateViewLayout(floatButton, params);
                        // Turns the target white while the button overlaps it, and transparent
                        // otherwise.
                        if (isIntersecting(hideArea, floatButton)) {
                            hideArea.setBackgroundColor(Color.parseColor("#ffffff"));
                        } else {
                            hideArea.setBackgroundColor(Color.argb(0, 0, 0, 0));
                        }
                        return true;
                    // A touch that never passed the threshold counts as a tap and places the call.
                    case MotionEvent.ACTION_UP:
                        hideArea.setVisibility(View.GONE);
                        if (isMoved()) {
                            moved = false;
                            SharedPreferences.Editor edit = prefs.edit();
                            // When dropped on the target, the defaults are saved so the next
                            // show() starts from the usual spot.
                            if (isIntersecting(hideArea, floatButton)) {
                                edit.putInt(Config.FLOAT_BUTTON_X_INT, 50);
                                edit.putInt(Config.FLOAT_BUTTON_Y_INT, -50);
                                edit.apply();
                                hide();
                            } else {
                                edit.putInt(Config.FLOAT_BUTTON_X_INT, params.x);
                                edit.putInt(Config.FLOAT_BUTTON_Y_INT, params.y);
                                edit.apply();
                            }
                        } else {
                            Actions.callTo(appCont, phoneNumber, true);
                        }
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });

        // The target stays hidden until a drag begins.
        hideArea.setVisibility(View.GONE);
        windowManager.addView(hideArea, paramsHide);
        windowManager.addView(floatButton, params);
    }




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * show() overwrites appCont and windowManager with its own context whenever it is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appCont = getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The number is cleared before hide, so a later show() without a new setPhoneNumber only
        // hides.
        phoneNumber = null;
        hide();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the app's task is removed, the overlay is taken down and the service stops itself.
        hide();
        stopSelf();
    }

}
