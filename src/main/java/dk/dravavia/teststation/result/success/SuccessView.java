package dk.dravavia.teststation.result.success;

/**
 * Represents the fragment in which a passed test is shown.
 */
public interface SuccessView {
}
