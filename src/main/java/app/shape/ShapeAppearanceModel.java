/*
 * Describes a shape by a treatment and a size for each of four corners plus four edge treatments,
 * and builds such descriptions from theme attributes. The factories resolve theme, overlay and
 * per-corner fallbacks from styled attributes into a Builder, which callers finish with build(). A
 * built model has no setters here; withCornerSize and transformCornerSizes copy it through
 * toBuilder, change the sizes and build a new one. Setting a corner treatment in the Builder may
 * also overwrite that corner's size, so when both are given the treatment must be set before the
 * size.
 */
package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.R;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.RelativeCornerSize;

public class ShapeAppearanceModel {
  /**
   * A shared zero size for callers; the constructors here create their own zero sizes rather than
   * reusing it.
   */
  public static final CornerSize ZERO_CORNER_SIZE = new AbsoluteCornerSize(0);
  CornerTreatment topLeftCornerTreatment;
  CornerTreatment topRightCornerTreatment;
  CornerTreatment bottomRightCornerTreatment;
  CornerTreatment bottomLeftCornerTreatment;
  CornerSize topLeftCornerSize;
  CornerSize topRightCornerSize;
  CornerSize bottomRightCornerSize;
  CornerSize bottomLeftCornerSize;
  /**
   * Four edge treatments stored under corner names; isRoundRect requires each to be exactly
   * EdgeTreatment.
   */
  EdgeTreatment topLeftEdge;
  EdgeTreatment topRightEdge;
  EdgeTreatment bottomRightEdge;
  EdgeTreatment bottomLeftEdge;

  /**
   * transformCornerSizes calls this once per corner with that corner's current size and stores
   * what it returns.
   */
  public interface CornerSizeTransform {
    CornerSize transform(CornerSize cornerSize);
  }

  /**
   * Gives the same values as new Builder().build(): treatments and edges from the
   * MaterialShapeUtils factories and an absolute zero size at every corner.
   */
  public ShapeAppearanceModel() {
    topLeftCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
    topRightCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
    bottomRightCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
    bottomLeftCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
    topLeftCornerSize = new AbsoluteCornerSize(0);
    topRightCornerSize = new AbsoluteCornerSize(0);
    bottomRightCornerSize = new AbsoluteCornerSize(0);
    bottomLeftCornerSize = new AbsoluteCornerSize(0);
    topLeftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    topRightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    bottomRightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    bottomLeftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
  }

  /**
   * References are copied, not the objects, so a model and its builder share treatment, size and
   * edge instances; later builder setters replace references and leave this model unchanged.
   */
  private ShapeAppearanceModel(Builder builder) {
    topLeftCornerTreatment = builder.topLeftCornerTreatment;
    topRightCornerTreatment = builder.topRightCornerTreatment;
    bottomRightCornerTreatment = builder.bottomRightCornerTreatment;
    bottomLeftCornerTreatment = builder.bottomLeftCornerTreatment;
    topLeftCornerSize = builder.topLeftCornerSize;
    topRightCornerSize = builder.topRightCornerSize;
    bottomRightCornerSize = builder.bottomRightCornerSize;
    bottomLeftCornerSize = builder.bottomLeftCornerSize;
    topLeftEdge = builder.topLeftEdge;
    topRightEdge = builder.topRightEdge;
    bottomRightEdge = builder.bottomRightEdge;
    bottomLeftEdge = builder.bottomLeftEdge;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder createFromStyle(Context context, int themeId, int overlayResId) {
    // The default size of 0 applies where the style sets neither a per-corner nor a shared size.
    return createFromStyleDefault(context, themeId, overlayResId, 0);
  }

  private static Builder createFromStyleDefault(Context context, int themeId, int overlayResId, int defaultCornerSize) {
    return createFromStyleWithSize(context, themeId, overlayResId, new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Layers the style over the theme, so values in overlayResId win over themeId. An overlayResId
   * of 0 skips the second layer.
   */
  private static Builder createFromStyleWithSize(Context context, int themeId, int overlayResId, CornerSize defaultSize) {
    Context contextThemeWrapper = new ContextThemeWrapper(context, themeId);
    if (overlayResId != 0) {
      contextThemeWrapper = new ContextThemeWrapper(contextThemeWrapper, overlayResId);
    }

    // The ShapeAppearance attributes are read from the layered theme, so an overlay value hides
    // the style's value for the same attribute.
    TypedArray attributes = contextThemeWrapper.obtainStyledAttributes(R.styleable.ShapeAppearance);

    try {
      // Family fallback works like the size chain: with cornerFamily 1 and only
      // cornerFamilyTopLeft 0 set, top-left gets 0 and the other three get 1; with nothing set,
      // all four get 0.
      int cornerFamily = attributes.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
      int topLeftFamily = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
      int topRightFamily = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
      int bottomRightFamily = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
      int bottomLeftFamily = attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
      // Size fallback chain: a per-corner size falls back to the shared size, which falls back to
      // defaultSize.
      CornerSize cornerSize = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSize, defaultSize);
      CornerSize topLeftSize = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
      CornerSize topRightSize = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
      CornerSize bottomRightSize = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
      CornerSize bottomLeftSize = getCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);
      Builder builder = new Builder();
      // Each set...Corner call sets the treatment before the size, so the resolved size wins over
      // any size the new treatment carried.
      return builder.setTopLeftCorner(topLeftFamily, topLeftSize).setTopRightCorner(topRightFamily, topRightSize).setBottomRightCorner(bottomRightFamily, bottomRightSize).setBottomLeftCorner(bottomLeftFamily, bottomLeftSize);
    }

    finally {
      // Runs after the return value is built, so the array is recycled both on success and when an
      // exception is thrown.
      attributes.recycle();
    }
  }

  public static Builder createFromAttributes(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    return createFromAttributesDefault(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  public static Builder createFromAttributesDefault(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, int defaultCornerSize) {
    return createFromAttributesWithSize(context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
  }

  /**
   * Reads only the two resource ids from MaterialShape, taking values from attrs, defStyleAttr and
   * defStyleRes; an unset id is 0, and a 0 overlay is skipped. The array is recycled before the
   * style is read, because only the ids are needed from it.
   */
  public static Builder createFromAttributesWithSize(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, CornerSize defaultCornerSize) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);
    int shapeAppearanceResId = attributes.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
    int overlayResId = attributes.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);
    attributes.recycle();
    return createFromStyleWithSize(context, shapeAppearanceResId, overlayResId, defaultCornerSize);
  }

  /**
   * Returns defaultValue when the index holds no value or holds a type other than dimension or
   * fraction. A dimension becomes an AbsoluteCornerSize in whole pixels, so 8dp at density 2 gives
   * 16; a fraction becomes a RelativeCornerSize with both bases 1, so 50% gives 0.5.
   */
  private static CornerSize getCornerSize(TypedArray a, int index, CornerSize defaultValue) {
    TypedValue value = a.peekValue(index);
    if (value == null) {
      return defaultValue;
    }
    
    int type = value.type;
    if (type == TypedValue.TYPE_DIMENSION) {
      return new AbsoluteCornerSize(TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    }

    if (type == TypedValue.TYPE_FRACTION) {
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    }

    return defaultValue;
  }

  public EdgeTreatment getBottomRightEdge() {
    return bottomRightEdge;
  }

  public CornerTreatment getBottomLeftCornerTreatment() {
    return bottomLeftCornerTreatment;
  }

  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  public CornerTreatment getBottomRightCornerTreatment() {
    return bottomRightCornerTreatment;
  }

  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  public EdgeTreatment getBottomLeftEdge() {
    return bottomLeftEdge;
  }

  public EdgeTreatment getTopRightEdge() {
    return topRightEdge;
  }

  public EdgeTreatment getTopLeftEdge() {
    return topLeftEdge;
  }

  public CornerTreatment getTopLeftCornerTreatment() {
    return topLeftCornerTreatment;
  }

  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }

  public CornerTreatment getTopRightCornerTreatment() {
    return topRightCornerTreatment;
  }

  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  /**
   * Returns true only when three things hold: each edge is exactly EdgeTreatment (subclasses
   * fail), all four sizes resolve to the same float for these bounds, and every corner is a
   * RoundedCornerTreatment.
   */
  public boolean isRoundRect(RectF bounds) {
    boolean isDefaultEdge = bottomLeftEdge.getClass().equals(EdgeTreatment.class) && topRightEdge.getClass().equals(EdgeTreatment.class) && topLeftEdge.getClass().equals(EdgeTreatment.class) && bottomRightEdge.getClass().equals(EdgeTreatment.class);

    // Sizes are resolved against these bounds and compared with exact float equality, so 10 and
    // 10.0001 count as different.
    float cornerSizeToBounds = topLeftCornerSize.getCornerSize(bounds);
    boolean allCornersEqual = topRightCornerSize.getCornerSize(bounds) == cornerSizeToBounds && bottomLeftCornerSize.getCornerSize(bounds) == cornerSizeToBounds && bottomRightCornerSize.getCornerSize(bounds) == cornerSizeToBounds;

    boolean isRoundedCornerTreatment = topRightCornerTreatment instanceof RoundedCornerTreatment && topLeftCornerTreatment instanceof RoundedCornerTreatment && bottomRightCornerTreatment instanceof RoundedCornerTreatment && bottomLeftCornerTreatment instanceof RoundedCornerTreatment;

    return isDefaultEdge && allCornersEqual && isRoundedCornerTreatment;
  }

  /**
   * The builder starts from this model's references; changing it leaves this model as it is.
   */
  public Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Keeps every treatment and edge of this model and replaces only the four sizes.
   */
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /**
   * The one CornerSize instance is shared by all four corners of the result.
   */
  public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /**
   * Calls transform in the order top-left, top-right, bottom-left, bottom-right. The sizes are set
   * directly, so treatments and edges stay as they were.
   */
  public ShapeAppearanceModel transformCornerSizes(CornerSizeTransform transform) {
    return toBuilder().setTopLeftCornerSize(transform.transform(getTopLeftCornerSize())).setTopRightCornerSize(transform.transform(getTopRightCornerSize())).setBottomLeftCornerSize(transform.transform(getBottomLeftCornerSize())).setBottomRightCornerSize(transform.transform(getBottomRightCornerSize())).build();
  }
  
    /**
     * Mutable collector for a model; a fresh Builder holds the same defaults as the model's
     * no-argument constructor, and each setter returns this for chaining.
     */
    public static final class Builder {

    @NonNull
    private CornerTreatment topLeftCornerTreatment;

    @NonNull
    private CornerTreatment topRightCornerTreatment;

    @NonNull
    private CornerTreatment bottomRightCornerTreatment;

    @NonNull
    private CornerTreatment bottomLeftCornerTreatment;

    @NonNull
    private CornerSize topLeftCornerSize;

    @NonNull
    private CornerSize topRightCornerSize;

    @NonNull
    private CornerSize bottomRightCornerSize;

    @NonNull
    private CornerSize bottomLeftCornerSize;

    @NonNull
    private EdgeTreatment topLeftEdge;

    @NonNull
    private EdgeTreatment topRightEdge;

    @NonNull
    private EdgeTreatment bottomRightEdge;

    @NonNull
    private EdgeTreatment bottomLeftEdge;

    public Builder() {        
      topLeftCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
      topRightCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
      bottomRightCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
      bottomLeftCornerTreatment = MaterialShapeUtils.createDefaultCornerTreatment();
      topLeftCornerSize = new AbsoluteCornerSize(0);
      topRightCornerSize = new AbsoluteCornerSize(0);
      bottomRightCornerSize = new AbsoluteCornerSize(0);
      bottomLeftCornerSize = new AbsoluteCornerSize(0);
      topLeftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
      topRightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
      bottomRightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
      bottomLeftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    }
    
    /**
     * Starts from the model's current references, so in the built copy only the values set
     * afterwards differ.
     */
    public Builder(ShapeAppearanceModel model) {
      topLeftCornerTreatment = model.topLeftCornerTreatment;
      topRightCornerTreatment = model.topRightCornerTreatment;
      bottomRightCornerTreatment = model.bottomRightCornerTreatment;
      bottomLeftCornerTreatment = model.bottomLeftCornerTreatment;
      topLeftCornerSize = model.topLeftCornerSize;
      topRightCornerSize = model.topRightCornerSize;
      bottomRightCornerSize = model.bottomRightCornerSize;
      bottomLeftCornerSize = model.bottomLeftCornerSize;
      topLeftEdge = model.topLeftEdge;
      topRightEdge = model.topRightEdge;
      bottomRightEdge = model.bottomRightEdge;
      bottomLeftEdge = model.bottomLeftEdge;
    }

    /**
     * Pulls the size carried by a cut or rounded treatment, and returns -1 for any other type,
     * which the treatment setters read as no size. A cut or rounded treatment whose size is itself
     * -1 is therefore treated as carrying none.
     */
    private static float getTreatmentSize(CornerTreatment cornerTreatment) {
      if (cornerTreatment instanceof CutCornerTreatment) {
            return ((CutCornerTreatment) cornerTreatment).size;
      }
      if (cornerTreatment instanceof RoundedCornerTreatment) {
            return ((RoundedCornerTreatment) cornerTreatment).size;
      }
      return -1;
    }

    @NonNull
    public Builder setTopLeftCornerSize(float topLeftCornerSize) {
      // A float is wrapped as a fixed AbsoluteCornerSize, never as a fraction of the bounds.
      this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
      return this;
    }
    
    @NonNull
    public Builder setTopLeftCornerSize(@NonNull CornerSize topLeftCornerSize) {
      this.topLeftCornerSize = topLeftCornerSize;
      return this;
    }
    
    /**
     * The int family is turned into a treatment by MaterialShapeUtils, and the given size is set
     * after it, so that size replaces any size the treatment carried.
     */
    @NonNull
    public Builder setTopRightCorner(int topRightCorner, CornerSize topRightCornerSize) {
      return setTopRightCornerTreatment(MaterialShapeUtils.createCornerTreatment(topRightCorner)).setTopRightCornerSize(topRightCornerSize);
    }
    
    /**
     * Also overwrites this corner's size when the treatment carries one: a RoundedCornerTreatment
     * with size 12 leaves an AbsoluteCornerSize of 12. Call setTopRightCornerSize afterwards to
     * keep a different size.
     */
    @NonNull
    public Builder setTopRightCornerTreatment(@NonNull CornerTreatment topRightCornerTreatment) {
      this.topRightCornerTreatment = topRightCornerTreatment;
      float treatmentSize = getTreatmentSize(topRightCornerTreatment);
      if (treatmentSize != -1) {
        setTopRightCornerSize(treatmentSize);
      }
      return this;
    }
    
    @NonNull
    public Builder setTopRightCornerSize(float topRightCornerSize) {
      this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
      return this;
    }
    
    @NonNull
    public Builder setTopRightCornerSize(@NonNull CornerSize topRightCornerSize) {
      this.topRightCornerSize = topRightCornerSize;
      return this;
    }
    
    @NonNull
    public ShapeAppearanceModel build() {
      // Each build makes a new model from the current references; later setter calls affect only
      // later builds.
      return new ShapeAppearanceModel(this);
    }
    
    /**
     * Wraps the value in one AbsoluteCornerSize per corner.
     */
    @NonNull
    public Builder setAllCornerSizes(float cornerSize) {
      return setTopLeftCornerSize(cornerSize).setTopRightCornerSize(cornerSize).setBottomRightCornerSize(cornerSize).setBottomLeftCornerSize(cornerSize);
    }
    
    @NonNull
    public Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
      // The same CornerSize object is stored at all four corners.
      return setTopLeftCornerSize(cornerSize).setTopRightCornerSize(cornerSize).setBottomRightCornerSize(cornerSize).setBottomLeftCornerSize(cornerSize);
    }
    
    @NonNull
    public Builder setBottomLeftCorner(int bottomLeftCorner, @NonNull CornerSize bottomLeftCornerSize) {
      // Sets the treatment first and then the size, the same order as the other corner setters, so
      // the given size is the one kept.
      return setBottomLeftCornerTreatment(MaterialShapeUtils.createCornerTreatment(bottomLeftCorner)).setBottomLeftCornerSize(bottomLeftCornerSize);
    }
    
    @NonNull
    public Builder setBottomLeftCornerTreatment(@NonNull CornerTreatment bottomLeftCornerTreatment) {
      // Overwrites the bottom-left size when the treatment carries one, as
      // setTopRightCornerTreatment does for its corner.
      this.bottomLeftCornerTreatment = bottomLeftCornerTreatment;
      float treatmentSize = getTreatmentSize(bottomLeftCornerTreatment);
      if (treatmentSize != -1) {
        setBottomLeftCornerSize(treatmentSize);
      }
      return this;
    }

    @NonNull
    public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
      this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
      return this;
    }

    @NonNull
    public Builder setBottomLeftCornerSize(@NonNull CornerSize bottomLeftCornerSize) {
      this.bottomLeftCornerSize = bottomLeftCornerSize;
      return this;
    }

    @NonNull
    public Builder setBottomRightCorner(int bottomRightCorner, @NonNull CornerSize bottomRightCornerSize) {
      // Sets the treatment, then the size, so bottomRightCornerSize replaces any size taken from
      // the new treatment.
      return setBottomRightCornerTreatment(MaterialShapeUtils.createCornerTreatment(bottomRightCorner)).setBottomRightCornerSize(bottomRightCornerSize);
    }

    @NonNull
    public Builder setBottomRightCornerTreatment(@NonNull CornerTreatment bottomRightCornerTreatment) {
      // A cut or rounded treatment also replaces the bottom-right size with an absolute one; other
      // treatments leave the size alone.
      this.bottomRightCornerTreatment = bottomRightCornerTreatment;
      float treatmentSize = getTreatmentSize(bottomRightCornerTreatment);
      if (treatmentSize != -1) {
        setBottomRightCornerSize(treatmentSize);
      }
      return this;
    }

    @NonNull
    public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
      this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
      return this;
    }

    @NonNull
    public Builder setBottomRightCornerSize(@NonNull CornerSize bottomRightCornerSize) {
      this.bottomRightCornerSize = bottomRightCornerSize;
      return this;
    }

    @NonNull
    public Builder setTopLeftCorner(int topLeftCorner, @NonNull CornerSize topLeftCornerSize) {
      // Sets the treatment, then the size, so topLeftCornerSize is the size kept even when the
      // treatment carries its own.
      return setTopLeftCornerTreatment(MaterialShapeUtils.createCornerTreatment(topLeftCorner)).setTopLeftCornerSize(topLeftCornerSize);
    }

    @NonNull
    public Builder setTopLeftCornerTreatment(@NonNull CornerTreatment topLeftCornerTreatment) {
      // A cut or rounded treatment also replaces the top-left size; set the size after this call
      // to keep a different one.
      this.topLeftCornerTreatment = topLeftCornerTreatment;
      float treatmentSize = getTreatmentSize(topLeftCornerTreatment);
      if (treatmentSize != -1) {
        setTopLeftCornerSize(treatmentSize);
      }
      return this;
    }

  }
}
