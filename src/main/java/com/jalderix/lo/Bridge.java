/*
 * Connects the Java view and activity to a native engine loaded from the "lo" library. Each callX
 * method forwards a lifecycle, size, touch, key or repaint event to the native instance held in
 * ptr, which callInit creates and callDestroy releases. Native code reaches the getters and
 * setters here for helpers such as vibration, keyboard, intents and text rendering. Results travel
 * back through beginAsyncCallback, which queues them on the view and delivers them only while the
 * native instance exists.
 */
package com.jalderix.lo;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class Bridge {
	private final LoView view;
    private final Vibra vibra;
    /**
     * Native instance handle. It is 0 until callInit and again after callDestroy, and only the
     * guarded calls below skip the native side while it is 0.
     */
    private long ptr = 0;
    private final Keyboard keyboard;
    private final IntentManager intentManager;
    private final TextViewRender textViewRender;

    /**
     * Every helper is built from the view's context, which must be a LoActivity because of the
     * casts.
     */
    public Bridge(LoView view) {
        this.view = view;
        vibra = new Vibra(view.getContext());
        keyboard = new Keyboard(view);
        intentManager = new IntentManager((LoActivity) view.getContext());
        textViewRender = new TextViewRender((LoActivity) view.getContext());
	}

    public void callInit() {
        // Must run before any unguarded call, since those pass ptr straight to native code.
        ptr = init();
    }

    public void callDestroy() {
        // ptr is cleared after destroy, so guarded calls and queued callbacks see 0 and skip.
        destroy(ptr);
        ptr = 0;
    }

    public void callInitOpenGL() {
        initOpenGL(ptr);
    }

    public void callSizeChanged(int width, int height) {
        sizeChanged(ptr, width, height);
    }

    public void callRepaint() {
        repaint(ptr);
    }

    public void callTouchEvent(double[] coords, int count, int action, int index) {
        touchEvent(ptr, coords, count, action, index);
    }

    public void callBackEvent() {
        backEvent(ptr);
    }

    public void callPause() {
        if(ptr != 0) pause(ptr);
    }

    public void callResume() {
        if(ptr != 0) resume(ptr);
    }

    public void callRestore() {
        if(ptr != 0) restore(ptr);
    }

    void callVisibleAreaChanged(int x, int y, int width, int height) {
        if(ptr != 0) visibleAreaChanged(ptr, x, y, width, height);
    }

    void callKeyDown(int keyCode, int meta, String keyChar) {
        keyDown(ptr, keyCode, meta, keyChar);
    }



    public void setRenderMode(int rendermode) {
        view.setRenderMode(rendermode);
    }
    public void requestRender() {
        view.requestRender();
    }

    public Vibra getVibra() {
        return vibra;
    }

    /**
     * Returns a new wrapper on each call, while the other getters return instances held by this
     * bridge.
     */
    public LocationWrapper getLocationWrapper() {
        return new LocationWrapper(view.getContext());
    }

    public TextViewRender getTextViewRender() {
        return textViewRender;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public IntentManager getIntentManager() {
        return intentManager;
    }

    /**
     * Process-wide singleton, not owned by this bridge.
     */
    public PushNotifications getNotifications() { return PushNotifications.getInstance(); }


    public void setFullscreen(final boolean fullscreen) {
        // Posted so the window change runs on the view's thread, whichever thread calls this.
        view.post(new Runnable(){public void run(){
            Window w = ((Activity) view.getContext()).getWindow();

            if(fullscreen) w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }});
    }

    public void setOrientation(final int orientation) {
        view.post(new Runnable(){public void run(){
            ((Activity) view.getContext()).setRequestedOrientation(orientation);
        }});
    }

    public int[] getScreenSize() {
        int ret[] = new int[2];

        Display display = ((Activity) view.getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Display.getSize exists from API 13; older devices use the deprecated width and height
        // getters.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
             display.getSize(size);
        } else {
             size.x = display.getWidth();
             size.y = display.getHeight();
        }

        // Returned as {width, height} in pixels.
        ret[0] = size.x;
        ret[1] = size.y;

        return ret;
    }

    public int[] isRestored() {
        int ret[] = new int[1];
        // One-element array: 1 when the activity reports it was restored, otherwise 0.
        ret[0] = getActivity().isRestored() ? 1 : 0;

        return ret;
    }

    public LoView getView() {
        return view;
    }
    public LoActivity getActivity() {return (LoActivity) view.getContext();}

    public void beginAsyncCallback(final int id, final Object[] params) {
        // ptr is checked when the event runs, not when it is queued, so a callback queued before
        // callDestroy is dropped.
        view.queueEvent(new Runnable(){public void run() {
            if(ptr != 0) {
                callback(ptr, id, params);
            }
        }});
    }

    native long init();
    native void destroy(long ptr);
    native void initOpenGL(long ptr);
    native void sizeChanged(long ptr, int x, int y);
    native void touchEvent(long ptr, double[] coords, int count, int action, int index);
    native void backEvent(long ptr);
    native void repaint(long ptr);
    native void pause(long ptr);
    native void resume(long ptr);
    native void restore(long ptr);
    native void visibleAreaChanged(long ptr, int x, int y, int width, int height);
    native void keyDown(long ptr, int keyCode, int meta, String keyChar);

    native void callback(long ptr, int id, Object[] data);


	static {
		// Loaded when the class initializes, before any native method can be called.
		System.loadLibrary("lo");
    }



}
