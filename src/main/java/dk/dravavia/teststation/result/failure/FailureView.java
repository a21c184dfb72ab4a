package dk.dravavia.teststation.result.failure;

/**
 * Represents the fragment in which the encountered failure is shown.
 */
public interface FailureView {
}
