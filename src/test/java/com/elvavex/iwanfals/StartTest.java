/*
 * Robolectric tests for the launcher list, each screen's Up button and its go-to-current-track
 * menu item, and the sizing rules of AspectRatioImageView. Before every test a created
 * AudioService is registered for binding, so the screens can bind it. The view tests build an
 * AspectRatioImageView from an attribute set, give it a 200 by 100 drawable, measure it with
 * chosen specs and compare the measured size.
 */
package com.elvavex.iwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Parallel arrays: the screen at each index has the title at the same index, and that index is
     * also its row in the launcher list.
     */
    private static final Class<?>[] SCREENS = { Audio362111.class, Audio362232.class, Audio362342.class };
    private static final int[] TITLES = { R.string.Audio362111_activity_title,
            R.string.Audio362232_activity_title, R.string.Audio362342_activity_title };
    /** Held here, because the binder the screens get holds it weakly. */
    private AudioService audioService;

    @Before
    public void bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * setup takes the activity through create, start, resume and visible. Idling afterwards runs
     * the work posted during those steps.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The launcher lists the three screens by title, and each tap opens the screen of its row. */
    @Test
    public void homeListsScreensAndOpensTheTappedOne() {
        HomeActivity home = open(HomeActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < SCREENS.length; i++) {
            assertEquals(home.getString(TITLES[i]), list.getAdapter().getItem(i));
            // The row view comes from the adapter, so the click does not depend on which rows the
            // list has laid out. Each click is only recorded, and the next line reads it.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }

    /** Each screen shows Up in its action bar, and Up goes back to the home activity. */
    @Test
    @SuppressWarnings("unchecked")
    public void upFromEveryScreenReturnsHome() {
        for (Class<?> screen : SCREENS) {
            // The cast is unchecked, but every entry in SCREENS must be an AppCompatActivity, or
            // this assignment throws ClassCastException.
            AppCompatActivity activity = open((Class<AppCompatActivity>) screen);
            int options = activity.getSupportActionBar().getDisplayOptions();
            assertTrue(screen.getSimpleName(), (options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // clickMenuItem is true only when the activity handled the item, so this checks that
            // Up is handled and not just shown.
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP together with finishing returns to the existing home activity instead of
            // stacking a second one.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    /** "Go to current track" in each screen's menu shows its toast. */
    @Test
    @SuppressWarnings("unchecked")
    public void gotoCurrentTrackShowsToast() {
        for (Class<?> screen : SCREENS) {
            // Toasts carry over between loop rounds, so clearing them first makes the latest toast
            // this screen's.
            ShadowToast.reset();
            Activity activity = open((Class<Activity>) screen);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    private static AspectRatioImageView imageView(String adjust, String widthRatio, String heightRatio,
            boolean withTarget) {
        // The activity is built but never set up; it serves only as the view's context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // Ratios are given only together with a target, so views without one rely on the adjust
        // flags and the measure spec alone.
        if (withTarget) {
            builder.addAttribute(R.attr.targetView, "@id/music_controls")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // The 200 by 100 intrinsic size gives the 2:1 ratio that every expected size below is
        // computed from.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static int[] measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    /** The adjust flags keep the 2:1 image ratio on the axes they name. */
    @Test
    public void aspectRatioFollowsAdjustFlags() {
        // Both axes may adjust within 400 by 400: width takes all 400, and height follows at 400 /
        // 2 = 200.
        int[] size = measure(imageView("width|height", null, null, false), 400, MeasureSpec.AT_MOST, 400,
                MeasureSpec.AT_MOST);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
        // Only width adjusts: the exact 300 fixes the width, and height follows as 300 / 2 = 150,
        // within the 1000 limit.
        size = measure(imageView("width", null, null, false), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
        // Only height adjusts: the exact 50 fixes the height, and width follows as 50 * 2 = 100.
        size = measure(imageView("height", null, null, false), 1000, MeasureSpec.AT_MOST, 50, MeasureSpec.EXACTLY);
        assertEquals(100, size[0]);
        assertEquals(50, size[1]);
    }

    /**
     * An ancestor named by targetView caps the area at its size times the ratios, less the
     * padding; the search walks past a parent without that id and stops at the window's root, and
     * a target larger than the spec leaves the spec.
     */
    @Test
    public void targetViewCapsTheArea() {
        AspectRatioImageView view = imageView("width|height", "0.5", "0.25", true);
        // A nonzero id ensures that setId below actually tags the target the attribute names.
        assertNotEquals(0, R.id.music_controls);
        FrameLayout target = new FrameLayout(view.getContext());
        target.setId(R.id.music_controls);
        target.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        FrameLayout middle = new FrameLayout(view.getContext());
        // The middle parent is 2000 by 2000 and lacks the id; a cap of 280 proves the search
        // passed it and reached the 600 by 600 target.
        middle.setLayoutParams(new ViewGroup.LayoutParams(2000, 2000));
        target.addView(middle);
        middle.addView(view);
        // The measured sizes include this padding: the 260 by 130 image plus 20 gives 280 by 150,
        // and the 180 by 90 image plus 20 gives 200 by 110.
        view.setPadding(10, 10, 10, 10);
        // 600 * 0.5 - 20 = 280 and 600 * 0.25 - 20 = 130; the image scales by 1.3 to 260 x 130.
        int[] size = measure(view, 1000, MeasureSpec.EXACTLY, 1000, MeasureSpec.EXACTLY);
        assertEquals(280, size[0]);
        assertEquals(150, size[1]);
        // A smaller spec than the target wins: 200 - 20 = 180 wide, so the image is 180 x 90.
        size = measure(view, 200, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST);
        assertEquals(200, size[0]);
        assertEquals(110, size[1]);

        // In a window without that ancestor the walk ends at the root, and the spec alone counts.
        AspectRatioImageView orphan = imageView("width|height", "0.5", "0.25", true);
        // setContentView places the view in a window whose root lacks music_controls. The exact
        // width of 200 then yields 200 by 100 from the 2:1 image.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(orphan);
        size = measure(orphan, 200, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
    }
}
