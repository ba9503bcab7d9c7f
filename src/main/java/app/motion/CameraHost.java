package app.motion;

/**
 * The camera session whose exposure and brightness night mode steers.
 */
public interface CameraHost {
}
