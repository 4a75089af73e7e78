/*
 * Returns a new, unconfigured DataOrigin builder on each call.
 */
package app.health.records;

import android.health.connect.datatypes.DataOrigin;

public abstract class DataOriginBuilders {
  public static DataOrigin.Builder newBuilder() {
    return new DataOrigin.Builder();
  }
}
