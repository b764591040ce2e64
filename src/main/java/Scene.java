/**
 * Marks a class the game screen hands its frames to.
 */
public interface Scene {
}
