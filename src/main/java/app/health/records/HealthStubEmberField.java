/*
 * Declares an empty abstract class, so it cannot be instantiated directly.
 */
package app.health.records;

public abstract class HealthStubEmberField {}
