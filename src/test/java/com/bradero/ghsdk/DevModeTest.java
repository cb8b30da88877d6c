/*
 * Tests DevMode's gesture: five timely two-finger taps on the watched view make the native side
 * get DevModeOnGestureRecognized with the id given to _initializeFromJni. Made-up MotionEvent
 * sequences go either through a real view's dispatchTouchEvent or straight into a
 * GestureDetectorMulti. The timing window is tested by advancing the main looper's clock between
 * taps. setUp clears DevMode's static view and detector and installs a fresh activity, so hooks
 * from one test do not reach the next.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bradero.ghsdk.stubs.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
// DevMode instrumented so that its System.nanoTime reads Robolectric's clock
@Config(instrumentedPackages = "com.bradero.ghsdk.DevMode")
public class DevModeTest {
    /**
     * The call expected for id 42, which initializeFromJni passes.
     */
    private final String recognized = "DevModeOnGestureRecognized(42)";
    private Activity activity;

    @Before
    public void setUp() {
        NativeCore.clear();
        // Both static hooks are cleared so initialization searches for a view again.
        ReflectionHelpers.setStaticField(DevMode.class, "_mainView", null);
        DevMode._gestureDetector = null;
        activity = Robolectric.setupActivity(Activity.class);
        Util.setMainActivity(activity);
    }

    @After
    public void tearDown() {
        Util.setMainActivity(null);
    }

    private static MotionEvent event(int action, int fingers, float dx, float dy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit 50 px apart starting at (300, 300), all shifted by the same (dx, dy).
            coords[i].x = 300 + 50 * i + dx;
            coords[i].y = 300 + dy;
        }
        // All event times are 0 and the only values that differ are the action and the pointers,
        // so timing in these tests comes from advancing the looper clock.
        return MotionEvent.obtain(0, 0, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A down-to-up sequence of one or two fingers, moved by (dx, dy) in one step. */
    private static void gesture(Consumer<MotionEvent> sink, int fingers, float dx, float dy) {
        // Pointer index 1 shifted into the action's index bits, so the pointer-down and pointer-up
        // events name the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        sink.accept(event(MotionEvent.ACTION_DOWN, 1, 0, 0));
        if (fingers == 2) sink.accept(event(MotionEvent.ACTION_POINTER_DOWN | second, 2, 0, 0));
        // A tap has no move, so down and up are at the same spot; a swipe jumps the whole (dx, dy)
        // in one move.
        if (dx != 0 || dy != 0) sink.accept(event(MotionEvent.ACTION_MOVE, fingers, dx, dy));
        if (fingers == 2) sink.accept(event(MotionEvent.ACTION_POINTER_UP | second, 2, dx, dy));
        sink.accept(event(MotionEvent.ACTION_UP, 1, dx, dy));
    }

    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void initializeFromJni() {
        ReflectionHelpers.callStaticMethod(DevMode.class, "_initializeFromJni", ClassParameter.from(long.class, 42L));
        // Idles the looper so work queued by _initializeFromJni runs before any gesture.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fiveQuickMultiFingerTapsOnTheEnabledViewAreRecognized() {
        View view = new View(activity);
        activity.setContentView(view);
        List<Integer> seen = new ArrayList<>();
        // Records each masked action; List.add returns true, so the listener reports every event
        // as handled.
        view.setOnTouchListener((v, e) -> seen.add(e.getActionMasked()));
        DevMode.enable(view);
        initializeFromJni();
        for (int i = 0; i < 5; i++) {
            // 500 ms gaps keep the taps in one sequence; the last test shows a 600 ms gap breaking
            // it while 550 ms does not.
            wait(500);
            gesture(view::dispatchTouchEvent, 2, 0, 0);
        }
        // Enabling is reported to the native side before any gesture, so the recognition comes
        // second.
        assertEquals(List.of("DevModeEnable()", recognized), NativeCore.calls());
        // Five two-finger taps of four events each (down, pointer down, pointer up, up) give 20,
        // so the view's own listener still sees every event.
        assertEquals(20, seen.size());
    }

    @Test
    public void withoutAnEnabledViewTheFirstGLSurfaceViewIsHooked() {
        FrameLayout root = new FrameLayout(activity);
        GLSurfaceView surface = new GLSurfaceView(activity);
        // A plain view comes first, showing that the search passes over views that are not a
        // GLSurfaceView.
        root.addView(new View(activity));
        root.addView(surface);
        activity.setContentView(root);
        initializeFromJni();
        for (int i = 0; i < 5; i++) gesture(surface::dispatchTouchEvent, 2, 0, 0);
        assertEquals(List.of(recognized), NativeCore.calls());
    }

    @Test
    public void gesturesAreClassifiedAndOnlyFiveTimelyMultiTapsCount() {
        // Built with null arguments and fed events directly, so no view or activity takes part.
        DevMode.GestureDetectorMulti detector = new DevMode.GestureDetectorMulti(null, null);
        List<?> history = ReflectionHelpers.getField(detector, "_gestureHistory");
        Consumer<MotionEvent> sink = detector::onTouchEvent;
        gesture(sink, 1, 0, 0);
        gesture(sink, 2, 0, 0);
        gesture(sink, 1, -200, 0);
        gesture(sink, 1, 200, 0);
        gesture(sink, 1, 0, -200);
        gesture(sink, 2, 0, 200);
        // A diagonal move of 200 by 120 is classed as kUnknown, neither a horizontal nor a
        // vertical swipe.
        gesture(sink, 1, 200, 120);
        assertEquals("[kSingleTap, kSingleTapMulti, kSwipeLeft, kSwipeRight, kSwipeUp, kSwipeDown, kUnknown]",
                history.toString());

        for (int i = 0; i < 4; i++) gesture(sink, 2, 0, 0);
        // This single tap resets the run: the four multi-taps after it would otherwise make eight
        // and trigger a recognition.
        gesture(sink, 1, 0, 0);
        for (int i = 0; i < 4; i++) gesture(sink, 2, 0, 0);
        wait(600);
        for (int i = 0; i < 4; i++) gesture(sink, 2, 0, 0);
        assertEquals(Collections.emptyList(), NativeCore.calls());
        wait(550);
        gesture(sink, 2, 0, 0);
        // The four multi-taps after the 600 ms gap plus this one after 550 ms make five; the
        // detector was given no id, and the call carries 0.
        assertEquals(List.of("DevModeOnGestureRecognized(0)"), NativeCore.calls());
    }
}
