/*
 * An in-memory Health Connect client that serves step records to tests.
 */
package stubs;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.request.ChangesTokenRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.reflect.KClass;

/**
 * Stands in for Health Connect, a device service that Robolectric lacks: an in-memory client that
 * holds the StepsRecords put into it and answers readRecords and the COUNT_TOTAL aggregate from
 * them. ShadowHealthConnectClient hands it to the app once installed; the other members throw.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class FakeHealthConnect implements HealthConnectClient {
    private final List<StepsRecord> records = new ArrayList<>();

    public static FakeHealthConnect install() {
        FakeHealthConnect client = new FakeHealthConnect();
        ShadowHealthConnectClient.installed = client;
        return client;
    }

    public void put(String origin, Instant start, Instant end, long count) {
        Metadata metadata = new Metadata(Metadata.RECORDING_METHOD_UNKNOWN, "", new DataOrigin(origin), end, null, 0, null);
        records.add(new StepsRecord(start, null, end, null, count, metadata));
    }

    /** The records that start within the range, from the given origins (any origin when none). */
    private List<StepsRecord> select(TimeRangeFilter range, Set<DataOrigin> origins) {
        List<StepsRecord> selected = new ArrayList<>();
        for (StepsRecord record : records) {
            if (!record.getStartTime().isBefore(range.getStartTime()) && record.getStartTime().isBefore(range.getEndTime())
                && (origins.isEmpty() || origins.contains(record.getMetadata().getDataOrigin()))) selected.add(record);
        }
        return selected;
    }

    @Override public Object readRecords(ReadRecordsRequest request, Continuation continuation) {
        if (!request.getRecordType().equals(kotlin.jvm.JvmClassMappingKt.getKotlinClass(StepsRecord.class))) throw new UnsupportedOperationException();
        // Returns every match at once with no page token. Health Connect instead pages the results
        // and honours the request's page size and sort order.
        return new ReadRecordsResponse(select(request.getTimeRangeFilter(), request.getDataOriginFilter()), null);
    }

    @Override public Object aggregate(AggregateRequest request, Continuation continuation) {
        if (!request.getMetrics$connect_client_release().equals(Set.of(StepsRecord.COUNT_TOTAL))) throw new UnsupportedOperationException();
        long total = 0;
        Set<DataOrigin> origins = new HashSet<>();
        for (StepsRecord record : select(request.getTimeRangeFilter$connect_client_release(), request.getDataOriginFilter$connect_client_release())) {
            // Sums every selected record. Health Connect's own aggregate instead removes overlap
            // between apps according to their priority.
            total += record.getCount();
            origins.add(record.getMetadata().getDataOrigin());
        }
        return new AggregationResult(Map.of(StepsRecord.COUNT_TOTAL.getMetricKey(), total), Map.of(), origins);
    }

    @Override public PermissionController getPermissionController() { throw new UnsupportedOperationException(); }
    @Override public Object insertRecords(List records, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object updateRecords(List records, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object deleteRecords(KClass type, List ids, List clientIds, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object deleteRecords(KClass type, TimeRangeFilter range, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object readRecord(KClass type, String id, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object aggregateGroupByDuration(AggregateGroupByDurationRequest request, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object aggregateGroupByPeriod(AggregateGroupByPeriodRequest request, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object getChangesToken(ChangesTokenRequest request, Continuation continuation) { throw new UnsupportedOperationException(); }
    @Override public Object getChanges(String token, Continuation continuation) { throw new UnsupportedOperationException(); }
}
