/*
 * Enables a hidden developer gesture on the game's rendering view. After initialization it
 * intercepts that view's touches, classifies each finished touch as a tap or a swipe, and notifies
 * the native library with the stored callback when the recent sequence matches a fixed pattern.
 * The view is the one given to enable() if set; otherwise it is the first GLSurfaceView found in
 * the main activity's window. Each event is still passed to the listener that was on the view
 * before, which is read through reflection, and that listener's return value is used.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DevMode {
    private final static String _tag = "dev-mode-java";
    private static View _mainView = null;
    /**
     * Handle stored at initialization and passed back unchanged when the gesture is recognized. It
     * is zero until then.
     */
    private static long _callback = 0;
    static GestureDetectorMulti _gestureDetector;

    static long getCallback() {
        return _callback;
    }

    static View getMainView() {
        return _mainView;
    }

    static View.OnTouchListener getOnTouchListener(View v) {
        return _getOnTouchListener(v);
    }

    /**
     * Reads the view's current touch listener from the View fields mListenerInfo and
     * mOnTouchListener, because View offers no public getter for it. Each field's accessibility
     * flag is restored after reading. A null listener-info object yields null, and any reflection
     * failure is logged and also yields null.
     */
    private static View.OnTouchListener _getOnTouchListener(View view) {
        try {
            Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
            boolean listenerInfoIsAccessible = listenerInfoField.isAccessible();
            listenerInfoField.setAccessible(true);
            Object listenerInfo = listenerInfoField.get(view);
            listenerInfoField.setAccessible(listenerInfoIsAccessible);

            if (listenerInfo == null)
                return null;

            Field listenerField = listenerInfo.getClass().getDeclaredField("mOnTouchListener");
            boolean listenerIsAccessible = listenerField.isAccessible();
            listenerField.setAccessible(true);
            View.OnTouchListener listener = (View.OnTouchListener)listenerField.get(listenerInfo);
            listenerField.setAccessible(listenerIsAccessible);

            if (listener != null)
                EarlyLogger.info(_tag, "_getOnTouchListener: Found View.OnTouchListener '" + listener + "' for View '" + view + "'. Touch events will be forwarded to it");
            return listener;
        } catch (Exception ex) {
            EarlyLogger.error(_tag, "_getOnTouchListener: exception caught");
            EarlyLogger.error(_tag, ex);
        }
        return null;
    }

    /**
     * Dereferences the main activity directly, so that activity must already be set. The view work
     * is posted to the UI thread, where views may be touched.
     */
    private static void _initializeFromJni(long callback) {
        _callback = callback;
        final Activity activity = Util.getMainActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = DevMode.getMainView();
                if (view == null) {
                    view = activity.getWindow().getDecorView().getRootView();
                    View glSurfaceView = null;
                    // Depth-first search with the deque used as a stack. Children are pushed in
                    // order, so the last child of each group is examined first, and the loop stops
                    // at the first GLSurfaceView popped. If none exists, view becomes null and no
                    // touch hook is installed.
                    ArrayDeque<View> queue = new ArrayDeque<>();
                    queue.push(view);
                    while (!queue.isEmpty() && glSurfaceView == null) {
                        View current = queue.pop();
                        if (current instanceof ViewGroup) {
                            ViewGroup currentGroup = (ViewGroup) current;
                            for (int i = 0; i < currentGroup.getChildCount(); i++) {
                                queue.push(currentGroup.getChildAt(i));
                            }
                        }  else if (current instanceof GLSurfaceView) {
                            glSurfaceView = current;
                        }
                    }

                    view = glSurfaceView;
                }

                if (view != null) {
                    // The detector captures the view's existing listener once, before it is
                    // replaced below. Creating it again on a later call would capture the
                    // forwarding listener itself.
                    if (_gestureDetector == null)
                        _gestureDetector = new GestureDetectorMulti(view, DevMode.getOnTouchListener(view));
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return _gestureDetector.onTouchEvent(motionEvent);
                        }
                    });
                }

                // Runs whether or not a view was found, and turns on remote debugging for WebViews
                // in the process.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
    }

    public static void enable(View view) {
        _mainView = view;
        BradeRoSdkLib.DevModeEnable();
    }

    static class GestureDetectorMulti {
        /**
         * Target sequence: five multi-finger taps in a row, each one within the time window of the
         * one before.
         */
        private List<GestureType> _gestureRef = Arrays.asList(
                        GestureType.kSingleTapMulti,
                        GestureType.kSingleTapMulti,
                        GestureType.kSingleTapMulti,
                        GestureType.kSingleTapMulti,
                        GestureType.kSingleTapMulti);

        private List<GestureType> _gestureHistory = new ArrayList<GestureType>();
        /**
         * Largest gap in milliseconds allowed between consecutive finished touches; a longer gap
         * clears the history.
         */
        private static long _timeBetweenActionsMs = 600;
        private long _lastTimeMs;
        private static long _minSwipeDistance = 100;
        private MotionEvent _firstEvent;
        private MotionEvent _lastEvent;
        private double _totalDist;
        private final View.OnTouchListener _onTouchListener;
        private final View _view;
        private int _activePointerId;
        private int _pointerCount;

        public GestureDetectorMulti(View view, View.OnTouchListener onTouchListener) {
            _view = view;
            _onTouchListener = onTouchListener;
        }

        /**
         * A late touch clears the history before it is added, so it can start a new sequence. For
         * example, multi taps at 0, 400 and 1100 ms leave only the last one, because 700 ms is not
         * under 600.
         */
        private boolean _addHistory(GestureType gestureType) {
            if (!_isActionOnTime())
                _resetHistory();
            _gestureHistory.add(gestureType);

            if (_gestureDetected())
                return true;

            return false;
        }

        /**
         * Diagonal moves are rejected first: if each axis is at least half the other, the result
         * is unknown. Otherwise the dominant axis must move more than 100 px. For example, dx =
         * -150 and dy = 30 give 30/150 = 0.2, and -150 < -100, so the result is kSwipeLeft. With
         * dx = 120 and dy = 80 both ratios (0.67 and 1.5) reach 0.5, so the result is kUnknown.
         */
        private static GestureType _evaluateSwipe(MotionEvent firstEvent, MotionEvent lastEvent) {
            float deltaX = lastEvent.getX() - firstEvent.getX();
            float deltaY = lastEvent.getY() - firstEvent.getY();
            float absDx = Math.abs(deltaX);
            float absDy = Math.abs(deltaY);
            final float minSwipeSlopRatio = 0.50f;

            if ((absDy / absDx >= minSwipeSlopRatio) && (absDx / absDy >= minSwipeSlopRatio))
                return GestureType.kUnknown;

            if (absDx > absDy && deltaX < -_minSwipeDistance)
                return GestureType.kSwipeLeft;

            if (absDx > absDy && deltaX > _minSwipeDistance)
                return GestureType.kSwipeRight;

            if (absDy > absDx && deltaY < -_minSwipeDistance)
                return GestureType.kSwipeUp;

            if (absDy > absDx && deltaY > _minSwipeDistance)
                return GestureType.kSwipeDown;

            return GestureType.kUnknown;
        }

        /**
         * Compares the last five entries with the reference. History is not cleared on a match, so
         * each further in-time multi tap after the fifth matches again and notifies native again.
         */
        private boolean _gestureDetected() {
            if (_gestureHistory.size() < _gestureRef.size())
                return false;
            boolean result = _gestureHistory.subList(_gestureHistory.size() - _gestureRef.size(),
                    _gestureHistory.size()).equals(_gestureRef);
            if (result) {
                BradeRoSdkLib.DevModeOnGestureRecognized(DevMode.getCallback());
            }
            return result;
        }

        /**
         * Also records the current time, so each call measures the gap since the previous finished
         * touch. The monotonic nanoTime clock keeps wall-clock changes out of that gap.
         */
        private boolean _isActionOnTime() {
            long timeNano = System.nanoTime();
            long timeMillis = timeNano / 1000000L;
            boolean result = (timeMillis-_lastTimeMs) < _timeBetweenActionsMs;
            _lastTimeMs = timeMillis;
            return result;
        }

        private void _resetHistory() {
            _gestureHistory.clear();
        }

        /**
         * Accumulates travel distance and the highest pointer count from down to up. On up, a
         * travel under 50 px counts as a tap, single or multi by pointer count; otherwise the
         * start and end points decide the swipe.
         */
        public boolean onTouchEvent(MotionEvent event) {
            final float minTapSlop = 50.f;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                _firstEvent = MotionEvent.obtain(event);
                _lastEvent = MotionEvent.obtain(event);
                _activePointerId = event.getPointerId(0);
                _totalDist = 0;
                _pointerCount = 0;
            }
            // The highest pointer count seen during the gesture decides between single and multi tap
            _pointerCount = Math.max(_pointerCount, event.getPointerCount());

            switch (action) {
                case MotionEvent.ACTION_UP:
                    GestureType gestureType = GestureType.kUnknown;
                    if (_totalDist < minTapSlop)
                        gestureType = _pointerCount == 1 ? GestureType.kSingleTap : GestureType.kSingleTapMulti;
                    else
                        gestureType = _evaluateSwipe(_firstEvent, event);
                    _addHistory(gestureType);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Movement is skipped once the pointer that started the touch is gone. Each
                    // step adds the straight-line distance from the previous event.
                    int pointerIndex = event.findPointerIndex(_activePointerId);
                    if (pointerIndex < 0)
                        break;
                    double dx = event.getX() - _lastEvent.getX(), dy = event.getY() - _lastEvent.getY();
                    _totalDist += Math.sqrt(dx * dx + dy * dy);
                    break;
                }
            }

            // Saved after every event so the next move measures only its own step.
            _lastEvent = MotionEvent.obtain(event);
            if (_onTouchListener != null)
                return _onTouchListener.onTouch(_view, event);
            else
                return false;
        }

        public enum GestureType {
            kUnknown(-1),
            kDoubleTap(0),
            kSwipeLeft(1),
            kSwipeRight(2),
            kSwipeUp(3),
            kSwipeDown(4),
            kSingleTap(5),
            kSingleTapMulti(6),
            kDoubleTapMulti(7);

            private int _type;

            GestureType(int t) {
                _type = t;
            }
        }
    }
}
