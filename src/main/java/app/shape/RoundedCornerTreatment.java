/*
 * Subclass of Material's rounded corner that also keeps the radius it was built with in a field
 * this package can read.
 */
package app.shape;

/** Material's rounded corner, with its radius (-1 when it carries none) readable by the builder. */
public class RoundedCornerTreatment extends com.google.android.material.shape.RoundedCornerTreatment {
  final float size;

  public RoundedCornerTreatment() {
    this(-1);
  }

  public RoundedCornerTreatment(float size) {
    super(size);
    this.size = size;
  }
}
