/*
 * Subclass of Material's cut corner that also keeps the size it was built with in a field this
 * package can read.
 */
package app.shape;

/** Material's cut corner, with its size (-1 when it carries none) readable by the builder. */
public class CutCornerTreatment extends com.google.android.material.shape.CutCornerTreatment {
  final float size;

  public CutCornerTreatment() {
    this(-1);
  }

  public CutCornerTreatment(float size) {
    super(size);
    this.size = size;
  }
}
