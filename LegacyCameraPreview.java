package app.camera;
public class LegacyCameraPreview extends CameraController { public LegacyCameraPreview(android.content.Context c, int i){} }
