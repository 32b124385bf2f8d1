/*
 * Checks how AspectRatioImageView sizes itself under Robolectric. It works from its drawable's 2:1
 * shape, its adjust and widthRatio attributes, and the width of the ancestor named by parentView.
 */
package com.telsara.music.davido;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * JUnit makes one instance per test, so each test gets its own activity, and measure replaces
     * the activity's content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A 200x100 drawable in a space 300 px wide and heightSpec high, inside an ancestor 400 px wide
     * that is the content of a shown window.
     */
    private View measure(String adjust, String widthRatio, String parentView, int heightSpec) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentView, parentView)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout ancestor = new FrameLayout(activity);
        // The frame takes the recycler id, so "@+id/recycler" names it and any other id finds no
        // ancestor.
        ancestor.setId(R.id.recycler);
        ancestor.addView(view);
        // Attaching the view first puts the 400 px frame above it while it is measured.
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), heightSpec);
        return view;
    }

    /**
     * An exact height of 300 is more than any height these tests expect, so it never limits them.
     */
    private static final int HEIGHT_300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);

    @Test
    public void scalesToTheDrawablesAspectRatio() {
        // The full width of 300 and the drawable's 2:1 shape give 300 / 2 = 150.
        View view = measure("width|height", "1.0", "@+id/recycler", HEIGHT_300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void inAScrollContainerTheUnlimitedSideFollowsTheOther() {
        // An unspecified height, as a scrolling parent passes, still yields 150 from the 300
        // width.
        View view = measure("width|height", "1.0", "@+id/recycler",
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void isCappedByTheNamedAncestor() {
        // A ratio of 0.5 caps the width at 0.5 × 400 = 200, and the height follows at 100.
        View view = measure("width|height", "0.5", "@+id/recycler", HEIGHT_300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorThatIsNotThereCapsNothing() {
        // No ancestor carries this id, so the ratio caps nothing and the plain 300 × 150 result
        // stands.
        View view = measure("width|height", "0.5", "@+id/scrollview", HEIGHT_300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void adjustsOnlyTheHeightToTheGivenWidth() {
        // The expected height of 50 is half of 0.25 × 400 = 100, while the width stays at the 300
        // it was given.
        View view = measure("width", "0.25", "@+id/recycler", HEIGHT_300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }
}
