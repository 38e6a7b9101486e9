/*
 * Robolectric tests of how ShapeAppearanceModel resolves its four corner sizes when built from a
 * Material style, from an attribute set that pairs a base appearance with an overlay, or from the
 * builder. Every size is read through getCornerSize against the shared 100 by 40 bounds, so
 * absolute sizes come back unchanged and relative ones scale with the rectangle. isRoundRect is
 * checked alongside to show when the corners count as one uniform rounded shape.
 */
package app.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.google.android.material.R;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.RelativeCornerSize;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeAppearanceModelTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Width 100 and height 40: the tests expect RelativeCornerSize(0.5f) to give 20 and 0.1f to give
   * 4, both fractions of the 40 side.
   */
  private final RectF bounds = new RectF(0, 0, 100, 40);

  @Test
  public void styleGivesRoundedCornersThatTransform() {
    ShapeAppearanceModel model = ShapeAppearanceModel.createFromStyle(
        context, R.style.ShapeAppearance_MaterialComponents_SmallComponent, 0).build();
    assertEquals(4f, model.getTopLeftCornerSize().getCornerSize(bounds), 0f);
    assertEquals(4f, model.getBottomRightCornerSize().getCornerSize(bounds), 0f);
    assertTrue(model.isRoundRect(bounds));

    ShapeAppearanceModel sized = model.withCornerSize(10f);
    assertEquals(10f, sized.getBottomLeftCornerSize().getCornerSize(bounds), 0f);
    assertTrue(sized.isRoundRect(bounds));

    // Every corner is replaced by half the rectangle, yet the next assertion checks that model
    // still reports 4, so the transform returns a new model and leaves the old one as it was.
    ShapeAppearanceModel half = model.transformCornerSizes(size -> new RelativeCornerSize(0.5f));
    assertEquals(20f, half.getTopRightCornerSize().getCornerSize(bounds), 0f);
    assertEquals(4f, model.getTopRightCornerSize().getCornerSize(bounds), 0f);
    assertEquals(0f, ShapeAppearanceModel.ZERO_CORNER_SIZE.getCornerSize(bounds), 0f);
  }

  @Test
  public void overlayFromAttributesWinsPerCorner() {
    // The overlay is expected to override the base style one corner at a time: the top-left keeps
    // the base 4 while the bottom-left comes out 0, and the mixed sizes make isRoundRect false.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.shapeAppearance, "@style/ShapeAppearance.MaterialComponents.SmallComponent")
        .addAttribute(R.attr.shapeAppearanceOverlay, "@style/ShapeAppearanceOverlay.Material3.Corner.Top")
        .build();
    ShapeAppearanceModel model = ShapeAppearanceModel.createFromAttributes(context, attrs, 0, 0).build();
    assertEquals(4f, model.getTopLeftCornerSize().getCornerSize(bounds), 0f);
    assertEquals(0f, model.getBottomLeftCornerSize().getCornerSize(bounds), 0f);
    assertFalse(model.isRoundRect(bounds));
  }

  @Test
  public void cutCornersAreNoRoundRectAndTheirSizeYieldsToAnExplicitOne() {
    ShapeAppearanceModel model = ShapeAppearanceModel.builder()
        .setAllCornerSizes(3f)
        .setTopLeftCornerTreatment(new CutCornerTreatment(6f))
        .setBottomRightCorner(CornerFamily.CUT, new RelativeCornerSize(0.1f))
        .build();
    // The treatment built with 6 is set after setAllCornerSizes(3f), and its size replaces the 3
    // for that corner.
    assertEquals(6f, model.getTopLeftCornerSize().getCornerSize(bounds), 0f);
    assertEquals(4f, model.getBottomRightCornerSize().getCornerSize(bounds), 0f);
    assertTrue(model.getBottomRightCornerTreatment() instanceof CutCornerTreatment);
    // Even with all four sizes made equal to 3, the cut treatments keep the shape from counting as
    // a round rectangle.
    assertFalse(model.withCornerSize(3f).isRoundRect(bounds));
  }
}
