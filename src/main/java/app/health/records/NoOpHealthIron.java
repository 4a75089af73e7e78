/*
 * Holds one static method with an empty body; calling it does nothing.
 */
package app.health.records;

public abstract class NoOpHealthIron {
  public static void doNothing() {}
}
