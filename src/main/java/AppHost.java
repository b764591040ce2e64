/**
 * Marks the class the device starts.
 */
public interface AppHost {
}
