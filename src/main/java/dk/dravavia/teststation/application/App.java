/*
 * Application subclass that adds no behaviour to the platform default.
 */
package dk.dravavia.teststation.application;

import android.app.Application;

public class App extends Application {}
