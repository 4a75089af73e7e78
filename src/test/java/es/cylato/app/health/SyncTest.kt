/*
 * Checks what the exporter sends and when, through the samples the backend keeps. It covers the
 * six-hourly worker, the sync window and the value and time filters. It also covers how days, ids,
 * sleep stages, hourly heart rate and workouts are built, and the post batch size. Records use
 * times relative to now, such as -2h, so results do not depend on the clock.
 */
package es.cylato.app.health

import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import health.sync.CredentialStore
import health.sync.HealthException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import start.AppStart

class SyncTest : Fixture() {
    private fun List<JSONObject>.of(kind: String) = filter { it.getString("kind") == kind }

    @Test
    fun workerIsScheduledEveryFewHoursAndRunsTheSync() {
        grant()
        records("steps com.mi.health -2h -1h 500")
        pair()
        SyncWorker.schedule(app)
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single() }
        val scheduled = work()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertEquals(NetworkType.CONNECTED, scheduled.constraints.requiredNetworkType)
        assertEquals(Duration.ofHours(6).toMillis(), scheduled.periodicityInfo!!.repeatIntervalMillis)
        SyncWorker.schedule(app)
        assertEquals(scheduled.id, work().id)

        val worker = TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(listOf("steps"), stored().map { it.getString("kind") })
        backend.stop()
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
        SyncWorker.cancel(app)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }

    @Test
    fun windowIs30DaysThenFrom3DaysBeforeTheLastSync() {
        grant()
        // Each record lasts one hour and ends 30.96, 28.96, 13.96 and 11.96 days ago, so each lies
        // wholly inside or outside every window tried below.
        records("steps a -31d -743h 1\nsteps a -29d -695h 2\nsteps a -14d -335h 3\nsteps a -12d -287h 4")
        val day = Duration.ofDays(1).toMillis()
        val now = System.currentTimeMillis()
        pair(confirmed = false)
        assertEquals(0, sync())
        pair()
        // With no last sync the window is 30 days, taking the three newer records but not the one
        // ending 30.96 days ago.
        assertEquals(3, sync())
        pair(lastSync = now - 10 * day)
        // Ten days back minus three days starts the window 13 days ago, leaving only the record
        // ending 11.96 days ago.
        assertEquals(1, sync())
        pair(lastSync = now - 40 * day)
        // Forty days back would start 43 days ago, yet the count stays 3, so the window never
        // reaches past 30 days.
        assertEquals(3, sync())
        pair(lastSync = 5)
        answering(500, "{}")
        assertThrows(HealthException::class.java) { sync() }
        assertEquals(5L, CredentialStore.load(app)!!.lastSync)
    }

    @Test
    fun samplesOutOfRangeTooLongOrTooFarAheadAreDropped() {
        // The 300 weight is out of range, the steps ending two days ahead end too far ahead, and
        // the nine-day steps record is too long, so two samples remain.
        val samples = exported(
            """
            weight com.mi.health -3h - 300
            weight com.mi.health -4h - 70
            steps com.mi.health -1h ${Instant.now().plus(Duration.ofDays(2))} 100
            steps com.mi.health -9d -1h 100
            steps org.example.tracker -2h -1h 7
            """,
        )
        assertEquals(
            listOf("steps 7.0 org.example.tracker", "weight 70.0 Mi Fitness"),
            samples.map { "${it.getString("kind")} ${it.getDouble("value")} ${it.getString("origin")}" },
        )
    }

    @Test
    fun dayComesFromTheEndInTheRecordOffsetAndIdsAreCutTo100() {
        grant()
        records()
        pair()
        // The end is 23:30 UTC, already the next day at +02:00. The expected day therefore comes
        // from the end read in the record's offset, of which only the start offset is set here.
        val end = LocalDate.now(ZoneOffset.UTC).minusDays(2).atTime(23, 30).toInstant(ZoneOffset.UTC)
        val metadata = Metadata.Builder().setId("x".repeat(120))
            .setDataOrigin(DataOrigin.Builder().setPackageName("com.mi.health").build()).build()
        insert(StepsRecord.Builder(metadata, end.minusSeconds(600), end, 10).setStartZoneOffset(ZoneOffset.ofHours(2)).build())
        sync()
        val sample = stored().single()
        assertEquals(end.atOffset(ZoneOffset.ofHours(2)).toLocalDate().toString(), sample.getString("day"))
        // The id is hc- plus the record id, cut to 100 characters: 3 + 120 = 123 becomes 100.
        assertEquals(("hc-" + "x".repeat(120)).take(100), sample.getString("id"))
    }

    @Test
    fun sleepDropsOutOfBedStagesAndOtherwiseSendsOneAsleepSample() {
        val samples = exported(
            """
            sleep com.mi.health -30h -27h sleeping_light:60 awake_out_of_bed:30 sleeping_deep:60 sleeping:30
            sleep com.mi.health -20h -19h awake_out_of_bed:60
            """,
        )
        assertEquals(
            listOf("light 3600.0", "deep 3600.0", "asleep 1800.0", "asleep 3600.0"),
            samples.map { "${it.getString("stage")} ${it.getDouble("value")}" },
        )
        // Stage ids are the session id plus -index counted over the kept stages only, so the
        // dropped stage leaves no gap: -0, -1, -2.
        val session = samples[0].getString("id").removeSuffix("-0")
        assertEquals(listOf("$session-0", "$session-1", "$session-2"), samples.take(3).map { it.getString("id") })
        // A session holding only out-of-bed time becomes one asleep sample of 3600 s for the whole
        // session, with no stage suffix.
        assertFalse(samples[3].getString("id").matches(Regex(".*-\\d$")))
    }

    @Test
    fun heartRateIsTheMeanPerOriginAndHour() {
        val hour = Instant.now().minus(Duration.ofHours(3)).epochSecond / 3600
        val at = { minutes: Long -> Instant.ofEpochSecond(hour * 3600 + minutes * 60) }
        val samples = exported(
            """
            heart_rate com.mi.health ${at(10)} ${at(20)} 60 70 80
            heart_rate com.mi.health ${at(50)} ${at(70)} 100 120
            heart_rate com.xiaomi.hm.health ${at(10)} ${at(20)} 50 50
            """,
        )
        val mi = Integer.toHexString("com.mi.health".hashCode())
        val zepp = Integer.toHexString("com.xiaomi.hm.health".hashCode())
        // hour counts whole epoch hours, and at(m) is m minutes into that hour. Readings group by
        // origin and hour: 60, 70, 80 and 100 in the first hour average 77.5, 120 at minute 70 is
        // alone in the next hour, and the other origin's two 50s give 50. Each id joins the
        // package's hex hashCode and the hour.
        assertEquals(
            setOf("hc-hr-$mi-$hour 77.5", "hc-hr-$zepp-$hour 50.0", "hc-hr-$mi-${hour + 1} 120.0"),
            samples.map { "${it.getString("id")} ${it.getDouble("value")}" }.toSet(),
        )
        val first = samples.single { it.getString("id") == "hc-hr-$mi-$hour" }
        assertEquals(listOf(at(10), at(50)).map(Instant::toString), listOf(first.getString("start"), first.getString("end")))
    }

    @Test
    fun workoutsKeepTheirAggregatesOnlyInsideTheRanges() {
        val samples = exported(
            """
            workout com.mi.health -50h -49h biking
            distance com.mi.health -50h -49h 12000
            distance org.example.other -50h -49h 5000
            calories com.mi.health -50h -49h 400
            heart_rate com.mi.health -50h -49h 120 140
            workout com.mi.health -30h -29h yoga
            calories com.mi.health -30h -29h 150000
            workout com.mi.health -20h -19h dancing
            """,
        ).of("workout")
        // The cycling workout gathers its own origin's overlapping distance, calories and heart
        // rate: 12000 m, 400 and the mean 130 of 120 and 140. The other origin's 5000 m is left
        // out, the yoga's 150000 calories fall outside the range, and dancing becomes generic.
        assertEquals(
            listOf(
                """{"sport":"cycling","distance_m":12000,"calories":400,"avg_hr":130}""",
                """{"sport":"yoga"}""",
                """{"sport":"generic"}""",
            ),
            samples.map { sample ->
                JSONObject(sample, arrayOf("sport", "distance_m", "calories", "avg_hr")).toString()
            },
        )
        assertEquals(3600.0, samples[0].getDouble("value"), 0.0)
    }

    @Test
    fun samplesArePostedInBatchesOf500AndAnEmptyListWhenThereAreNone() {
        grant()
        records()
        pair()
        val batches = ArrayList<Int>()
        answering(200, "{}", batches)
        // With no records the sync still posts once, an empty batch, and returns 0.
        assertEquals(0, sync())
        assertEquals(listOf(0), batches)
        val activity = open()
        AppStart.tap(activity, "Sincronizar ahora")
        assertEquals("No había datos nuevos.", screen(activity)[3])

        // 1001 one-minute steps records, 60 to 1061 minutes back, all fall inside the window and
        // are posted as 500, 500 and 1.
        records((1..1001).joinToString("\n") { "steps com.mi.health -${it + 60}m -${it + 59}m 1" })
        batches.clear()
        assertEquals(1001, sync())
        assertEquals(listOf(500, 500, 1), batches)
    }
}
