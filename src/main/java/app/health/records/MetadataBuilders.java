/*
 * Returns a new, unconfigured Metadata builder on every call.
 */
package app.health.records;

import android.health.connect.datatypes.Metadata;

public abstract class MetadataBuilders {
  public static Metadata.Builder newBuilder() {
    return new Metadata.Builder();
  }
}
