/*
 * Empty view type for the presenter; it declares no methods.
 */
package dk.dravavia.teststation.test;

public interface TestView {
}
