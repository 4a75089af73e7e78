package jalvazo;

import androidx.health.platform.client.proto.v0_2;
import androidx.health.platform.client.proto.x0_2;

import com.google.common.util.concurrent.n_2;

import java.util.Set;

/**
 * All three calls hand back an n_2 built from the request.
 */
public interface JalvaZoClient {
    n_2 readRecords(v0_2 request);
    n_2 aggregateRecords(x0_2 request);
    n_2 requestPermissions(Set permissions);
}
