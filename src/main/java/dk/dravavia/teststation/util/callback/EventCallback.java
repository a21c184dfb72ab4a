/*
 * Empty marker interface with no methods to implement.
 */
package dk.dravavia.teststation.util.callback;

public interface EventCallback { }
