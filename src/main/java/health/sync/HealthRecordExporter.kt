/*
 * Reads a window of health records from Health Connect, filters and converts each one into a flat
 * JSON sample, and posts the samples in batches. `sync` drives the whole run. It loads the
 * credential, works out the time window, and then reads each record type through `readRecords`,
 * which returns nothing for types whose read permission is missing. Every record passes through
 * the local `addSample`, which drops out-of-range or badly timed values and appends the rest to
 * one shared list. Only after every batch has been posted does `sync` save the credential with the
 * new sync time, so that time marks the start of the next window.
 */
package health.sync

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Lee datos válidos desde Health Connect, los mapea al contrato del backend y los envía por lotes.
 */
object HealthRecordExporter {

    /**
     * Registros que la app soporta; de ellos se derivan [recordPermissions].
     */
    private val recordTypes: List<KClass<out Record>> = listOf(
        StepsRecord::class,
        SleepSessionRecord::class,
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
        WeightRecord::class,
        BodyFatRecord::class,
        ExerciseSessionRecord::class,
        DistanceRecord::class,
        ActiveCaloriesBurnedRecord::class,
        TotalCaloriesBurnedRecord::class,
        OxygenSaturationRecord::class,
        RespiratoryRateRecord::class,
        FloorsClimbedRecord::class,
        HeartRateVariabilityRmssdRecord::class,
    )

    /** Permisos de lectura de los [recordTypes]. */
    fun recordPermissions(): Set<String> =
        recordTypes.map { HealthPermission.getReadPermission(it) }.toSet()

    /**
     * Ejecuta el flujo logico principal.
     */
    suspend fun sync(context: Context): Int {
        // Returns 0 without touching Health Connect when no credential is stored or it is not
        // confirmed.
        val credential = CredentialStore.load(context)
        // Solo vinculado y confirmado.
        if (credential == null || !credential.isConfirmed) return 0

        val healthConnectClient = HealthConnectClient.getOrCreate(context)
        // The granted set is fetched once and passed to every `readRecords` call, so a permission
        // granted during the run is not seen until the next sync.
        val grantedPermissions = healthConnectClient.permissionController.getGrantedPermissions()

        // `now` is captured once and reused as the window end, as the future cutoff in `addSample`
        // and as the sync time saved at the end, so all three agree.
        val now = Instant.now()
        val defaultStart = now.minus(Duration.ofDays(30))
        // A `lastSync` of 0 means there was no earlier sync, so the full 30 days are read.
        // Otherwise the window reopens 3 days before the last sync, capped at 30 days. For
        // example, a last sync 10 days ago gives a start 13 days ago, while one 40 days ago gives
        // 43 days, which is clamped to 30.
        val start = when {
            credential.lastSync == 0L -> defaultStart
            else -> maxOf(defaultStart, Instant.ofEpochMilli(credential.lastSync).minus(Duration.ofDays(3)))
        }
        // One filter is shared by every record type except heart rate, which widens its own start
        // to the hour.
        val timeRange = TimeRangeFilter.between(start, now)
        // The device zone is used to find a sample's day only when the record carries no zone
        // offset.
        val zone = ZoneId.systemDefault()
        // Every record type adds to this single list, so the returned count and the batches cover
        // all metrics together.
        val samples = ArrayList<JSONObject>()

        // Validates one value and appends it as a JSON sample. `from` and `to` bound the interval,
        // `offset` picks the local day, and `enrich` adds metric-specific keys.
        fun addSample(
            id: String,
            metric: String,
            from: Instant,
            to: Instant,
            value: Double,
            packageName: String,
            offset: ZoneOffset?,
            enrich: (JSONObject) -> Unit = {},
        ) {
            // NaN and infinite values are dropped before the range check, because a NaN would fail
            // `in` anyway and JSONObject rejects non-finite doubles.
            if (!value.isFinite()) return
            // Descarta valores fuera del rango de la métrica.
            val rango = metricRanges[metric]
            // A metric with no entry in `metricRanges` is not range-checked, but every metric name
            // used in `sync` has an entry.
            if (rango != null && value !in rango) return
            // Descarta instantes invertidos, más de un día en el futuro o con duración mayor a 7 días.
            if (to < from || to > now.plus(Duration.ofDays(1))) return
            // For example, a session spanning 8 days is dropped. An interval of exactly 7 days is
            // kept.
            if (Duration.between(from, to) > Duration.ofDays(7)) return
            // The day comes from the end instant. An end at 23:30 UTC with a +02:00 offset falls
            // on the next local day.
            val day = to.atZone(offset ?: zone).toLocalDate()
            // The instants are written as ISO-8601 UTC strings. `day` holds only the local date.
            val sample = JSONObject()
                .put("id", id.take(100))
                .put("kind", metric)
                .put("start", from.toString())
                .put("end", to.toString())
                .put("day", day.toString())
                .put("value", value)
                // origin se limita a 250 caracteres.
                .put("origin", mapAppName(packageName).take(250))
            // `enrich` runs after the base keys are set, so it can add keys and could also
            // overwrite them.
            enrich(sample)
            samples.add(sample)
        }

        // Pasos.
        readRecords(grantedPermissions, healthConnectClient, timeRange, StepsRecord::class).forEach { record ->
            addSample("hc-" + record.metadata.id, "steps", record.startTime, record.endTime,
                record.count.toDouble(), record.metadata.dataOrigin.packageName, record.startZoneOffset)
        }

        // Pisos.
        readRecords(grantedPermissions, healthConnectClient, timeRange, FloorsClimbedRecord::class).forEach { r ->
            addSample("hc-" + r.metadata.id, "floors", r.startTime, r.endTime,
                r.floors, r.metadata.dataOrigin.packageName, r.startZoneOffset)
        }

        // Calorias activas.
        readRecords(grantedPermissions, healthConnectClient, timeRange, ActiveCaloriesBurnedRecord::class).forEach { r ->
            addSample("hc-" + r.metadata.id, "active_kcal", r.startTime, r.endTime,
                r.energy.inKilocalories, r.metadata.dataOrigin.packageName, r.startZoneOffset)
        }

        // Sueno con etapas.
        readRecords(grantedPermissions, healthConnectClient, timeRange, SleepSessionRecord::class).forEach { session ->
            val pkg = session.metadata.dataOrigin.packageName
            // Out-of-bed stages map to null and are dropped here. Each kept stage carries its own
            // duration in whole seconds.
            val stages = session.stages.mapNotNull { st ->
                val stageCode = sleepStageName(st.stage) ?: return@mapNotNull null
                Triple(st, stageCode, Duration.between(st.startTime, st.endTime).seconds.toDouble())
            }
            // With no usable stages, including a session made only of out-of-bed stages, the whole
            // session is sent as one "asleep" sample under the session id.
            if (stages.isEmpty()) {
                val seconds = Duration.between(session.startTime, session.endTime).seconds.toDouble()
                if (seconds > 0.0) addSample("hc-" + session.metadata.id, "sleep_s", session.startTime, session.endTime,
                    seconds, pkg, session.startZoneOffset) { it.put("stage", "asleep") }
            } else {
                // The index counts kept stages only, so each stage gets its own id suffix. Stages
                // of zero or negative length are skipped, but they still use up an index.
                stages.forEachIndexed { i, (st, stageCode, seconds) ->
                    if (seconds <= 0.0) return@forEachIndexed
                    addSample("hc-" + session.metadata.id + "-" + i, "sleep_s", st.startTime, st.endTime,
                        seconds, pkg, session.startZoneOffset) { it.put("stage", stageCode) }
                }
            }
        }

        // Frecuencia cardiaca promedio por hora, por origen.
        run {
            // The key is the source package plus the hour number since the epoch. Each source
            // therefore gets its own hourly mean, and LinkedHashMap keeps the buckets in
            // first-seen order.
            val buckets = LinkedHashMap<Pair<String, Long>, MutableList<HeartRateRecord.Sample>>()
            // Read from the start of the window's first hour, and only from there, so no hour's
            // mean is made of part of its samples.
            val hourStart = start.truncatedTo(ChronoUnit.HOURS)
            // Records are read from the top of the first hour. A record that begins earlier can
            // still contain samples from before `hourStart`, so those samples are filtered out
            // below.
            readRecords(grantedPermissions, healthConnectClient, TimeRangeFilter.between(hourStart, now), HeartRateRecord::class).forEach { record ->
                record.samples.forEach { s ->
                    if (s.time < hourStart) return@forEach
                    /**
                     * For example, a sample at epoch second 7300 gives 7300 / 3600 = 2, so it goes
                     * into hour bucket 2.
                     */
                    val key = Pair(record.metadata.dataOrigin.packageName, s.time.epochSecond / 3600)
                    buckets.getOrPut(key) { ArrayList() }.add(s)
                }
            }
            // The id is built from the package hash and the hour, not from a record id. A later
            // sync covering the same hour therefore yields the same id for that source.
            buckets.forEach { (key, list) ->
                val (pkg, bucket) = key
                // toHexString evita un '-' extra cuando hashCode() es negativo.
                val id = "hc-hr-" + Integer.toHexString(pkg.hashCode()) + "-" + bucket
                // The interval runs from the earliest to the latest sample in the bucket. A bucket
                // with a single sample gives a zero-length interval, which `addSample` accepts.
                // The offset is null, so the day comes from the system zone.
                addSample(id, "heart_rate", list.minOf { it.time }, list.maxOf { it.time },
                    list.map { it.beatsPerMinute.toDouble() }.average(), pkg, null)
            }
        }

        // Pulso en reposo.
        readRecords(grantedPermissions, healthConnectClient, timeRange, RestingHeartRateRecord::class).forEach { record ->
            addSample("hc-" + record.metadata.id, "resting_hr", record.time, record.time,
                record.beatsPerMinute.toDouble(), record.metadata.dataOrigin.packageName, record.zoneOffset)
        }

        // Peso corporal.
        readRecords(grantedPermissions, healthConnectClient, timeRange, WeightRecord::class).forEach { record ->
            addSample("hc-" + record.metadata.id, "weight", record.time, record.time,
                record.weight.inKilograms, record.metadata.dataOrigin.packageName, record.zoneOffset)
        }

        // Composicion corporal. Solo se integra la métrica de % de grasa.
        readRecords(grantedPermissions, healthConnectClient, timeRange, BodyFatRecord::class).forEach { r ->
            addSample("hc-" + r.metadata.id, "body_fat_pct", r.time, r.time,
                r.percentage.value, r.metadata.dataOrigin.packageName, r.zoneOffset)
        }

        // Saturación de oxígeno en sangre (% de 0 a 100).
        readRecords(grantedPermissions, healthConnectClient, timeRange, OxygenSaturationRecord::class).forEach { record ->
            addSample("hc-" + record.metadata.id, "oxygen_pct", record.time, record.time,
                record.percentage.value, record.metadata.dataOrigin.packageName, record.zoneOffset)
        }

        // Frecuencia respiratoria (respiraciones por minuto).
        readRecords(grantedPermissions, healthConnectClient, timeRange, RespiratoryRateRecord::class).forEach { record ->
            addSample("hc-" + record.metadata.id, "respiration", record.time, record.time,
                record.rate, record.metadata.dataOrigin.packageName, record.zoneOffset)
        }

        // Variabilidad cardíaca (RMSSD, en milisegundos).
        readRecords(grantedPermissions, healthConnectClient, timeRange, HeartRateVariabilityRmssdRecord::class).forEach { record ->
            addSample("hc-" + record.metadata.id, "hrv_rmssd", record.time, record.time,
                record.heartRateVariabilityMillis, record.metadata.dataOrigin.packageName, record.zoneOffset)
        }

        // Sesiones de ejercicio con agregados de distancia, calorias y FC promedio en su ventana.
        readRecords(grantedPermissions, healthConnectClient, timeRange, ExerciseSessionRecord::class).forEach { session ->
            val seconds = Duration.between(session.startTime, session.endTime).seconds.toDouble()
            // Sessions of zero or negative length are skipped before any aggregate call is made.
            if (seconds <= 0.0) return@forEach
            val pkg = session.metadata.dataOrigin.packageName
            // If the aggregate call throws, `agg` is null and the workout is still sent, just
            // without distance, calories or heart-rate keys.
            val agg = runCatching {
                // The aggregate is limited to the session's own time span and its own data origin,
                // so data from other apps in the same span is not counted.
                healthConnectClient.aggregate(
                    AggregateRequest(
                        setOf(DistanceRecord.DISTANCE_TOTAL, TotalCaloriesBurnedRecord.ENERGY_TOTAL, HeartRateRecord.BPM_AVG),
                        TimeRangeFilter.between(session.startTime, session.endTime), setOf(session.metadata.dataOrigin),
                    )
                )
            }.getOrNull()
            // The value is the session length in seconds, which the "workout" range caps at 604800
            // (7 days).
            addSample("hc-" + session.metadata.id, "workout", session.startTime, session.endTime, seconds, pkg,
                session.startZoneOffset) {
                // Exercise types outside the listed pairs are sent as "generic".
                it.put("sport", sportName(session.exerciseType))
                // Each aggregate is added only if it is present and inside its own range. For
                // example, an average heart rate of 15 bpm is left out, while the rest of the
                // workout is still sent.
                agg?.let { a ->
                    a[DistanceRecord.DISTANCE_TOTAL]?.inMeters?.takeIf { m -> m in 0.0..2_000_000.0 }
                        ?.let { m -> it.put("distance_m", m) }
                    a[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories?.takeIf { k -> k in 0.0..100_000.0 }
                        ?.let { k -> it.put("calories", k) }
                    // Convertir Long (bpm) a double antes del rango
                    a[HeartRateRecord.BPM_AVG]?.toDouble()?.takeIf { b -> b in 20.0..350.0 }
                        ?.let { b -> it.put("avg_hr", b) }
                }
            }
        }

        // Envía las muestras en lotes de 500; si no hay ninguna, envía la lista vacía.
        val token = credential.token
        (if (samples.isEmpty()) listOf(samples) else samples.chunked(500))
            .forEach { chunk -> NativeHealthClient.postSamples(token, chunk) }
        // The credential is saved with `now` in epoch milliseconds only after the batch loop
        // finishes. If a post throws, this step is never reached and the next run reuses the old
        // window.
        CredentialStore.save(context, credential.copy(credential.token, credential.id, credential.account, credential.isConfirmed, now.toEpochMilli()))
        // The count can be 0 even though an empty batch was still posted.
        return samples.size
    }

    /** Nombre legible de la app de origen; si no se conoce, el nombre del paquete. */
    private fun mapAppName(pkg: String): String = appNames[pkg] ?: pkg

    /** Rangos válidos por métrica. */
    private val metricRanges = mapOf<String, ClosedFloatingPointRange<Double>>(
        "weight" to 25.0..250.0,
        "steps" to 0.0..1_000_000.0,
        "resting_hr" to 0.0..350.0,
        "sleep_s" to 0.0..172_800.0,
        "workout" to 0.0..604_800.0,
        "body_fat_pct" to 0.0..75.0,
        "floors" to 0.0..10_000.0,
        "active_kcal" to 0.0..100_000.0,
        "heart_rate" to 0.0..350.0,
        "respiration" to 0.0..150.0,
        "oxygen_pct" to 0.0..100.0,
        "hrv_rmssd" to 0.0..10_000.0,
    )

    /** Nombres legibles por paquete de la app de origen. */
    private val appNames = mapOf(
        "com.mi.health" to "Mi Fitness",
        "com.xiaomi.wearable" to "Mi Fitness",
        "com.xiaomi.hm.health" to "Zepp Life",
        "com.huami.watch.hmwatchmanager" to "Zepp Life",
        "com.huami.midong" to "Zepp",
        "com.google.android.apps.fitness" to "Google Fit",
        "com.sec.android.app.shealth" to "Samsung Health",
        "com.garmin.android.apps.connectmobile" to "Garmin Connect",
        "com.huawei.health" to "Huawei Salud",
        "com.fitbit.FitbitMobile" to "Fitbit",
        "com.google.android.apps.healthdata" to "Health Connect",
    )

    /**
     * Extrae los registros [recordType] del rango [timeRange] recorriendo
     * todas las paginas devueltas por Health Connect.
     */
    private suspend fun <T : Record> readRecords(
        grantedPermissions: Set<String>,
        healthConnectClient: HealthConnectClient,
        timeRange: TimeRangeFilter,
        recordType: KClass<T>,
    ): List<T> {
        // A record type without read permission yields an empty list instead of an error, so the
        // caller's loop simply adds nothing.
        if (!grantedPermissions.contains(HealthPermission.getReadPermission(recordType))) {
            return emptyList()
        }
        val records = ArrayList<T>()
        // A null token on the first request asks for the first page. Pages of up to 1000 records
        // are appended until the response's token is null or empty.
        var pageToken: String? = null
        do {
            val response = healthConnectClient.readRecords(
                    ReadRecordsRequest(
                        recordType = recordType,
                        timeRangeFilter = timeRange,
                        pageSize = 1000,
                        pageToken = pageToken,
                    )
            )
            records += response.records
            pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty())
        return records
    }

    /**
     * Pairs of related Health Connect exercise types collapse to one sport name, and unlisted
     * types become "generic".
     */
    private fun sportName(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING,
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING,
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength_training"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING,
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
        else -> "generic"
    }

    /**
     * Returns null only for out-of-bed, which callers drop. Unknown or unlisted stage types are
     * treated as "asleep".
     */
    private fun sleepStageName(stage: Int): String? = when (stage) {
        SleepSessionRecord.STAGE_TYPE_AWAKE,
        SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "awake"
        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> null
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
        SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
        SleepSessionRecord.STAGE_TYPE_REM -> "rem"
        else -> "asleep"
    }

    /**
     * True only for `SDK_AVAILABLE`. Any other SDK status, such as the provider being missing or
     * needing an update, returns false.
     */
    fun isAvailable(context: Context): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /** Verifica si el proveedor permite la lectura en segundo plano */
    fun hasBackgroundReadFeature(healthConnectClient: HealthConnectClient): Boolean =
        healthConnectClient.features.getFeatureStatus(
            HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND,
        ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
}
