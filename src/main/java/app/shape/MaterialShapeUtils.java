/*
 * Maps a corner family to one of this package's own treatments, so the builder can read their
 * sizes. Default corners are rounded and default edges are plain.
 */
package app.shape;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;

/** Treatments for a corner family read from a style (material's own factory is package-private). */
final class MaterialShapeUtils {

  private MaterialShapeUtils() {}

  static CornerTreatment createCornerTreatment(int cornerFamily) {
    // Any family other than CUT, including unknown values, gives a rounded corner; both are built
    // with size -1.
    return cornerFamily == CornerFamily.CUT ? new CutCornerTreatment() : new RoundedCornerTreatment();
  }

  static CornerTreatment createDefaultCornerTreatment() {
    return new RoundedCornerTreatment();
  }

  static EdgeTreatment createDefaultEdgeTreatment() {
    return new EdgeTreatment();
  }
}
