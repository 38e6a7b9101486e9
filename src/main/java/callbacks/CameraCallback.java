/*
 * Implemented by camera previews; callers pair each start with a later stop.
 */
package callbacks;

/** A camera preview that follows the screen: started on resume, stopped on pause. */
public interface CameraCallback {
    void start();

    void stop();
}
