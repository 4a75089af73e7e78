/*
 * Stand-in for Health Connect (a program on the phone that isn't here): a Robolectric shadow of
 * android.health.connect.HealthConnectManager. It keeps in memory the platform records that other
 * apps write through insertRecords, answers readRecords with the stored records of the asked type
 * whose time (or start time) falls inside the asked range, a page at a time, and answers aggregate
 * for DistanceRecord DISTANCE_TOTAL, TotalCaloriesBurnedRecord ENERGY_TOTAL and HeartRateRecord
 * BPM_AVG from the stored records of the asked data origins inside the asked range.
 * A run or test registers it with @Config(shadows = ShadowHealthConnectManager.class) and makes
 * Health Connect present with install(); records() writes the lines of a data file (see
 * stubs/records.txt) through insertRecords.
 */
package healthconnect;

import android.app.Application;
import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.health.connect.datatypes.units.Mass;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;

import app.health.records.DataOriginBuilders;
import app.health.records.MetadataBuilders;
import app.health.records.RestingHeartRateRecords;
import app.health.records.TotalCaloriesRecords;

/**
 * Stored records are served with no permission check, unlike Health Connect, which answers reads
 * and aggregates with an error when the calling app lacks the read permission for the record type.
 */
@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowHealthConnectManager {
    private final List<Record> stored = new ArrayList<>();

    /** Makes Health Connect present for the app and returns the manager that other apps write to. */
    public static HealthConnectManager install(Application app) {
        HealthConnectManager manager = Shadow.newInstance(HealthConnectManager.class,
                new Class<?>[] {Context.class, IHealthConnectService.class}, new Object[] {app, null});
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("healthconnect", manager);
        return manager;
    }

    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        synchronized (stored) {
            for (Record record : records) {
                // Health Connect gives each record an id unless the writer brought one.
                if (record.getMetadata().getId().isEmpty()) {
                    record.getMetadata().setId(UUID.randomUUID().toString());
                }
                stored.add(record);
            }
        }
        executor.execute(() -> callback.onResult(new InsertRecordsResponse(records)));
    }

    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        // Only a request built with filters works in this stub; a ReadRecordsRequestUsingIds fails
        // this cast with a ClassCastException, unlike Health Connect, which reads records by their
        // ids.
        ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
        // Records come back in the order they were inserted, and the request's ascending or
        // descending setting is ignored, unlike Health Connect, which orders the results by time.
        List<T> found = matching(request.getRecordType(), filters.getTimeRangeFilter(), filters.getDataOrigins());
        // The page token is the index of the page's first record; -1 marks the last page.
        int from = (int) Math.max(0, filters.getPageToken());
        int to = Math.min(found.size(), from + filters.getPageSize());
        long next = to < found.size() ? to : -1;
        List<T> page = new ArrayList<>(found.subList(Math.min(from, to), to));
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, next)));
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> type : request.getAggregationTypes()) {
            Object value = null;
            List<? extends Record> used = List.of();
            // Only these three aggregation types get a value in this stub; any other type gets no
            // result, whereas Health Connect computes every aggregation type it defines.
            if (type.equals(DistanceRecord.DISTANCE_TOTAL)) {
                List<DistanceRecord> records = matching(DistanceRecord.class, request.getTimeRangeFilter(), request.getDataOriginsFilters());
                value = Length.fromMeters(sum(records, r -> r.getDistance().getInMeters()));
                used = records;
            } else if (type.equals(TotalCaloriesBurnedRecord.ENERGY_TOTAL)) {
                List<TotalCaloriesBurnedRecord> records = matching(TotalCaloriesBurnedRecord.class, request.getTimeRangeFilter(), request.getDataOriginsFilters());
                value = Energy.fromCalories(sum(records, r -> r.getEnergy().getInCalories()));
                used = records;
            } else if (type.equals(HeartRateRecord.BPM_AVG)) {
                List<HeartRateRecord> records = matching(HeartRateRecord.class, request.getTimeRangeFilter(), request.getDataOriginsFilters());
                double beats = sum(records, r -> sum(r.getSamples(), s -> s.getBeatsPerMinute()));
                double count = sum(records, r -> r.getSamples().size());
                value = count == 0 ? null : Math.round(beats / count);
                used = records;
            }
            if (value != null && !used.isEmpty()) {
                List<String> origins = new ArrayList<>();
                used.forEach(r -> origins.add(r.getMetadata().getDataOrigin().getPackageName()));
                results.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(value).setDataOrigins(origins));
            }
        }
        executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
    }

    private <T> List<T> matching(Class<T> type, Object range, Iterable<DataOrigin> origins) {
        TimeInstantRangeFilter times = (TimeInstantRangeFilter) range;
        List<String> packages = new ArrayList<>();
        origins.forEach(origin -> packages.add(origin.getPackageName()));
        List<T> found = new ArrayList<>();
        synchronized (stored) {
            for (Record record : stored) {
                Instant time = record instanceof IntervalRecord ? ((IntervalRecord) record).getStartTime() : ((InstantRecord) record).getTime();
                boolean inRange = (times.getStartTime() == null || !time.isBefore(times.getStartTime()))
                        && (times.getEndTime() == null || time.isBefore(times.getEndTime()));
                if (type.isInstance(record) && inRange
                        && (packages.isEmpty() || packages.contains(record.getMetadata().getDataOrigin().getPackageName()))) {
                    found.add(type.cast(record));
                }
            }
        }
        return found;
    }

    private static <R> double sum(List<R> items, Function<R, Number> value) {
        double total = 0;
        for (R item : items) {
            total += value.apply(item).doubleValue();
        }
        return total;
    }

    /**
     * Writes records to Health Connect through insertRecords, as other apps do, one a line:
     * {@code kind app start end values...}; see stubs/records.txt for the kinds and values.
     * A time is an instant ({@code 2026-12-01T08:00:00Z}) or an offset from now ({@code -26h},
     * {@code -3d}, {@code -90m}, {@code 0}); '#' starts a comment.
     */
    public static void records(HealthConnectManager manager, String lines) {
        List<Record> records = new ArrayList<>();
        for (String line : lines.split("\n")) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f.length < 5) {
                continue;
            }
            Metadata metadata = MetadataBuilders.newBuilder()
                    .setDataOrigin(DataOriginBuilders.newBuilder().setPackageName(f[1]).build()).build();
            Instant start = time(f[2]);
            Instant end = f[3].equals("-") ? start : time(f[3]);
            switch (f[0]) {
                case "steps":
                    records.add(new StepsRecord.Builder(metadata, start, end, Long.parseLong(f[4])).build());
                    break;
                case "distance":
                    records.add(new DistanceRecord.Builder(metadata, start, end, Length.fromMeters(Double.parseDouble(f[4]))).build());
                    break;
                case "calories":
                    records.add(TotalCaloriesRecords.newBuilder(metadata, start, end, Energy.fromCalories(1000 * Double.parseDouble(f[4]))).build());
                    break;
                case "weight":
                    records.add(new WeightRecord.Builder(metadata, start, Mass.fromGrams(1000 * Double.parseDouble(f[4]))).build());
                    break;
                case "resting_hr":
                    records.add(RestingHeartRateRecords.newBuilder(metadata, start, Long.parseLong(f[4])).build());
                    break;
                case "heart_rate": {
                    // The beats are spread evenly from start to end.
                    List<HeartRateRecord.HeartRateSample> samples = new ArrayList<>();
                    Duration step = f.length > 5 ? Duration.between(start, end).dividedBy(f.length - 5) : Duration.ZERO;
                    for (int i = 4; i < f.length; i++) {
                        samples.add(new HeartRateRecord.HeartRateSample(Long.parseLong(f[i]), start.plus(step.multipliedBy(i - 4))));
                    }
                    Instant last = samples.get(samples.size() - 1).getTime();
                    records.add(new HeartRateRecord.Builder(metadata, start, last.isAfter(start) ? last : start.plusSeconds(1), samples).build());
                    break;
                }
                case "sleep": {
                    // Stages follow each other from the start: type:minutes.
                    List<SleepSessionRecord.Stage> stages = new ArrayList<>();
                    Instant at = start;
                    for (int i = 4; i < f.length; i++) {
                        String[] stage = f[i].split(":");
                        Instant stageEnd = at.plus(Duration.ofMinutes(Long.parseLong(stage[1])));
                        stages.add(new SleepSessionRecord.Stage(at, stageEnd, constant(SleepSessionRecord.StageType.class, "STAGE_TYPE_" + stage[0])));
                        at = stageEnd;
                    }
                    records.add(new SleepSessionRecord.Builder(metadata, start, end).setStages(stages).build());
                    break;
                }
                case "workout":
                    records.add(new ExerciseSessionRecord.Builder(metadata, start, end,
                            constant(ExerciseSessionType.class, "EXERCISE_SESSION_TYPE_" + f[4])).build());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown record kind: " + line);
            }
        }
        manager.insertRecords(records, Runnable::run, new OutcomeReceiver<InsertRecordsResponse, HealthConnectException>() {
            @Override
            public void onResult(InsertRecordsResponse response) {
            }
        });
    }

    private static Instant time(String text) {
        if (!text.startsWith("-") && !text.equals("0")) {
            return Instant.parse(text);
        }
        long amount = text.equals("0") ? 0 : Long.parseLong(text.substring(1, text.length() - 1));
        char unit = text.charAt(text.length() - 1);
        return Instant.now().minus(unit == 'd' ? Duration.ofDays(amount) : unit == 'h' ? Duration.ofHours(amount) : Duration.ofMinutes(amount));
    }

    private static int constant(Class<?> owner, String name) {
        try {
            return owner.getField(name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown type: " + name, e);
        }
    }
}
