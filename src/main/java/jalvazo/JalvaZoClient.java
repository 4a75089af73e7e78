package jalvazo;

import androidx.health.platform.client.proto.RequestProto;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

/**
 * All three calls hand back a ListenableFuture built from the request.
 */
public interface JalvaZoClient {
    ListenableFuture readRecords(RequestProto.ReadDataRangeRequest request);
    ListenableFuture aggregateRecords(RequestProto.AggregateDataRequest request);
    ListenableFuture requestPermissions(Set permissions);
}
