/*
 * Checks the library pieces one at a time, without a backend. Record, sample and goal builders
 * must keep exactly their arguments, and plain numbers must become Celsius temperatures and metre,
 * kilogram and litre measures. Fahrenheit temperatures and deltas must compare with Celsius ones.
 * ResultExceptions must read back the throwable a JsonUploader holds, and CredentialStore.load
 * must reject broken or incomplete files.
 */
package es.cylato.app.health

import android.health.connect.datatypes.units.BloodGlucose
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Volume
import app.health.records.ActiveCaloriesGoals
import app.health.records.BasalBodyTempRecords
import app.health.records.BloodGlucoseRecords
import app.health.records.BodyWaterMassRecords
import app.health.records.CaloriesBurnedGoals
import app.health.records.CyclingCadenceSamples
import app.health.records.DataOriginBuilders
import app.health.records.DistanceGoals
import app.health.records.DistanceVariableRestGoals
import app.health.records.ElevationGainedRecords
import app.health.records.HrvRmssdRecords
import app.health.records.HydrationRecords
import app.health.records.MetadataBuilders
import app.health.records.OvulationTestBuilders
import app.health.records.RestingHeartRateRecords
import app.health.records.StepsCadenceSamples
import app.health.records.TotalCaloriesRecords
import health.sync.Credential
import health.sync.CredentialStore
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.jvm.internal.DefaultConstructorMarker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import result.JsonUploader
import result.ResultExceptions
import temperature.PrimaryMeasureKt
import temperature.SecondaryMeasureKt
import temperature.Temperature
import temperature.TemperatureDelta
import temperature.TemperatureKt
import temperature.TertiaryMeasureKt

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A fixed instant keeps the builder results comparable; end is ten minutes later, for the
     * interval records.
     */
    private val time = Instant.parse("2026-12-01T08:00:00Z")
    private val end = time.plusSeconds(600)

    /** A value in Fahrenheit: the scale is private, so only reflection reaches it. */
    private fun <T> fahrenheit(type: Class<T>, value: Double): T {
        // The nested enum is found by the type's binary name plus $Scale and its constant by the
        // name FAHRENHEIT, so renaming either one breaks this helper.
        val scales = Class.forName(type.name + "\$Scale")
        val fahrenheit = scales.enumConstants.single { (it as Enum<*>).name == "FAHRENHEIT" }
        // The constructor taking the value, the scale and a DefaultConstructorMarker is called
        // with null for the marker.
        val constructor = type.getDeclaredConstructor(Double::class.java, scales, DefaultConstructorMarker::class.java)
        return constructor.newInstance(value, fahrenheit, null)
    }

    @Test
    fun recordBuildersHoldExactlyTheValuesPassed() {
        val origin = DataOriginBuilders.newBuilder().setPackageName("com.mi.health").build()
        val metadata = MetadataBuilders.newBuilder().setDataOrigin(origin).setId("r1").build()
        // The origin package and id set on the builders come back unchanged before the records
        // below reuse this metadata.
        assertEquals(listOf("com.mi.health", "r1"), listOf(metadata.dataOrigin.packageName, metadata.id))
        val celsius = android.health.connect.datatypes.units.Temperature.fromCelsius(36.6)
        BasalBodyTempRecords.newBuilder(metadata, time, 2, celsius).build().let {
            // Integer codes such as the measurement location 2 are passed straight through; the
            // test only checks that they are kept, not what they mean.
            assertEquals(listOf(metadata, time, 2, celsius), listOf(it.metadata, it.time, it.measurementLocation, it.temperature))
        }
        val glucose = BloodGlucose.fromMillimolesPerLiter(5.4)
        BloodGlucoseRecords.newBuilder(metadata, time, 1, glucose, 2, 3).build().let {
            assertEquals(listOf(1, glucose, 2, 3), listOf(it.specimenSource, it.level, it.relationToMeal, it.mealType))
        }
        // Units are compared as Health Connect unit objects, so 40 000 grams built twice must be
        // equal.
        assertEquals(Mass.fromGrams(40_000.0), BodyWaterMassRecords.newBuilder(metadata, time, Mass.fromGrams(40_000.0)).build().bodyWaterMass)
        ElevationGainedRecords.newBuilder(metadata, time, end, Length.fromMeters(12.0)).build().let {
            assertEquals(listOf(time, end, Length.fromMeters(12.0)), listOf(it.startTime, it.endTime, it.elevation))
        }
        // A delta of 0.0 demands the exact double back.
        assertEquals(42.5, HrvRmssdRecords.newBuilder(metadata, time, 42.5).build().heartRateVariabilityMillis, 0.0)
        assertEquals(Volume.fromLiters(0.3), HydrationRecords.newBuilder(metadata, time, end, Volume.fromLiters(0.3)).build().volume)
        assertEquals(58L, RestingHeartRateRecords.newBuilder(metadata, time, 58).build().beatsPerMinute)
        assertEquals(Energy.fromCalories(9e5), TotalCaloriesRecords.newBuilder(metadata, time, end, Energy.fromCalories(9e5)).build().energy)
        assertEquals(1, OvulationTestBuilders.newBuilder(metadata, time, 1).build().result)
        CyclingCadenceSamples.newSample(80.0, time).let { assertEquals(listOf(80.0, time), listOf(it.revolutionsPerMinute, it.time)) }
        StepsCadenceSamples.newSample(120.0, time).let { assertEquals(listOf(120.0, time), listOf(it.rate, it.time)) }
        assertEquals(Energy.fromCalories(5e5), ActiveCaloriesGoals.newActiveCaloriesBurnedGoal(Energy.fromCalories(5e5)).activeCalories)
        assertEquals(Energy.fromCalories(7e5), CaloriesBurnedGoals.newTotalCaloriesBurnedGoal(Energy.fromCalories(7e5)).totalCalories)
        assertEquals(Length.fromMeters(5000.0), DistanceGoals.newDistanceGoal(Length.fromMeters(5000.0)).distance)
        DistanceVariableRestGoals.newDistanceWithVariableRestGoal(Length.fromMeters(400.0), Duration.ofMinutes(2)).let {
            assertEquals(listOf(Length.fromMeters(400.0), Duration.ofMinutes(2)), listOf(it.distance, it.duration))
        }
    }

    @Test
    fun numbersBecomeCelsiusTemperaturesAndMeasures() {
        // fromInt(21) must equal ofCelsius(21.0), so integer input is read as Celsius.
        assertEquals(Temperature.companion.ofCelsius(21.0), TemperatureKt.fromInt(21))
        assertEquals("21.5 Celsius", TemperatureKt.fromDouble(21.5).toString())
        // Each measure prints its value as a double followed by its unit name, so fromInt(70)
        // prints as 70.0 kilograms.
        assertEquals(listOf("70.0 kilograms", "2.0 metres", "1.5 litres"),
            listOf(PrimaryMeasureKt.fromInt(70), SecondaryMeasureKt.fromInt(2), TertiaryMeasureKt.fromDouble(1.5)).map { it.toString() })
        assertEquals(PrimaryMeasureKt.fromDouble(70.0), PrimaryMeasureKt.fromInt(70))
        // Measures built from an int and from the equal double must also hash alike, since both
        // hold 2.0.
        assertEquals(SecondaryMeasureKt.fromDouble(2.0).hashCode(), SecondaryMeasureKt.fromInt(2).hashCode())
        assertNotEquals(TertiaryMeasureKt.fromInt(1), TertiaryMeasureKt.fromInt(2))
    }

    @Test
    fun temperaturesOrderEqualAndHashAcrossScalesThroughCelsius() {
        val boiling = TemperatureKt.fromInt(100)
        // 212 °F and 100 °C are one temperature, since (212 − 32) × 5/9 = 100. Equality, hashing
        // and compareTo must therefore all convert to one scale first.
        val fahrenheit = fahrenheit(Temperature::class.java, 212.0)
        assertEquals(boiling, fahrenheit)
        assertEquals(boiling.hashCode(), fahrenheit.hashCode())
        assertEquals(0, boiling.compareTo(fahrenheit))
        // 213 °F is about 100.56 °C, just above boiling, so the ordering uses the converted value
        // and not the raw 213.
        assertTrue(fahrenheit(Temperature::class.java, 213.0) > boiling)
        assertTrue(TemperatureKt.fromInt(99) < boiling)
        // The text keeps the scale the value was built in, not its Celsius equivalent.
        assertEquals("212.0 Fahrenheit", fahrenheit.toString())
    }

    @Test
    fun temperatureDeltasConvertWithoutTheOffset() {
        val ten = TemperatureDelta.companion.ofCelsius(10.0)
        // A difference carries no 32 offset: 18 °F × 5/9 = 10 °C, so the two deltas are equal and
        // hash alike.
        val eighteen = fahrenheit(TemperatureDelta::class.java, 18.0)
        assertEquals(ten, eighteen)
        assertEquals(ten.hashCode(), eighteen.hashCode())
        // 50 × 5/9 ≈ 27.8, so this delta sorts below a 28 °C one.
        assertTrue(fahrenheit(TemperatureDelta::class.java, 50.0) < TemperatureDelta.companion.ofCelsius(28.0))
        assertEquals("18.0 Fahrenheit", eighteen.toString())
    }

    @Test
    fun resultExceptionIsTheOneTheUploadFailedWith() {
        val failure = IllegalStateException("upload failed")
        // assertSame proves the exception comes back as the same object, not a copy or a wrapper.
        assertSame(failure, ResultExceptions.exceptionOf(JsonUploader(failure)))
        assertNull(ResultExceptions.exceptionOf(JsonUploader(null)))
    }

    @Test
    fun credentialStoreLoadsNullForBadFilesAndDefaultsTheFlags() {
        val app = RuntimeEnvironment.getApplication()
        assertNull(CredentialStore.load(app))
        val file = File(app.noBackupFilesDir, "health-connect.json")
        // Unparsable JSON and an object with no account both load as null rather than throwing.
        for (bad in listOf("{", """{"token": "t", "id": "i"}""")) {
            file.writeText(bad)
            assertNull(CredentialStore.load(app))
        }
        file.writeText("""{"token": "t", "id": "i", "account": "a"}""")
        // The confirmed flag and the last sync time are optional in the file; missing ones load as
        // false and 0.
        assertEquals(Credential("t", "i", "a", false, 0), CredentialStore.load(app))
    }
}
