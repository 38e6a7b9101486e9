package app.camera;
public class Camera2Preview extends CameraController { public Camera2Preview(android.content.Context c, int i){} }
