package callback;

/**
 * Marker host interface.
 */
public interface RadioInterface extends RadioXdevelInterface {
}
