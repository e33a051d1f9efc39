/*
 * Reads today's step count from Health Connect on a background coroutine and hands the results to
 * a HealthStepsCallback on the main thread. readToday finds the apps that wrote step records
 * between local midnight and the next midnight, totals each app separately, and picks one of them.
 * It then totals that same app again from forgeStartedAt to now to give a second count. Both
 * numbers go to onSuccess, and any exception leads to onFailure instead.
 */
package fr.velsaria.rpg

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HealthStepsReader {
    @JvmStatic
    fun readToday(
        context: Context,
        forgeStartedAt: Instant?,
        callback: HealthStepsCallback,
    ) {
        // Each call launches its own coroutine on the IO dispatcher, so several calls can run at
        // once and each answers its own callback.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val zone = ZoneId.systemDefault()
                val today = LocalDate.now()
                val start = today.atStartOfDay(zone).toInstant()
                val end = today.plusDays(1).atStartOfDay(zone).toInstant()
                val client = HealthConnectClient.getOrCreate(context)
                val now = Instant.now()

                val records = client.readRecords(
                    ReadRecordsRequest(
                        StepsRecord::class,
                        TimeRangeFilter.between(start, end),
                    ),
                ).records
                val origins = records.map { it.metadata.dataOrigin }.toSet()
                // Each origin gets its own aggregate rather than one sum over all sources, so a
                // single source can be chosen afterwards.
                val originTotals = origins.map { origin ->
                    val aggregate = client.aggregate(
                        AggregateRequest(
                            metrics = setOf(StepsRecord.COUNT_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(start, end),
                            dataOriginFilter = setOf(origin),
                        ),
                    )
                    origin to (aggregate[StepsRecord.COUNT_TOTAL] ?: 0L)
                }

                Log.i(
                    "ElyndraStrideSteps",
                    "Health Connect origins: " + originTotals.joinToString { (origin, steps) ->
                        "${origin.packageName}=$steps"
                    },
                )

                // Prefer a Samsung Health origin with steps, otherwise the origin with the most steps.
                val samsung = originTotals
                    .firstOrNull { (origin, steps) -> steps > 0L && isSamsungHealthOrigin(origin.packageName) }
                // With totals a=1200 and b=3400 and neither matching, b is chosen and todaySteps
                // is 3400; with no origins, selected is null and both counts are 0.
                val selected = samsung ?: originTotals.maxByOrNull { it.second }
                val todaySteps = selected?.second ?: 0L
                // forgeStartedAt counts only if it is strictly after today's midnight; a null or
                // earlier start gives forgeSteps 0.
                val freshStart = forgeStartedAt?.takeIf { it.isAfter(start) }
                val forgeSteps = if (freshStart != null && selected != null) {
                    // This uses the same origin as todaySteps, so both counts come from one
                    // source.
                    client.aggregate(
                        AggregateRequest(
                            metrics = setOf(StepsRecord.COUNT_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(freshStart, now),
                            dataOriginFilter = setOf(selected.first),
                        ),
                    )[StepsRecord.COUNT_TOTAL] ?: 0L
                } else {
                    0L
                }

                withContext(Dispatchers.Main) { callback.onSuccess(todaySteps, forgeSteps) }
            } catch (e: Exception) {
                // Any exception from reading or aggregating reports failure without partial
                // counts.
                withContext(Dispatchers.Main) { callback.onFailure() }
            }
        }
    }

    private const val SAMSUNG_HEALTH_PACKAGE = "com.sec.android.app.shealth"

    /**
     * && binds tighter than ||, so a name matches if it equals the constant, contains "shealth",
     * or contains both "samsung" and "health".
     */
    private fun isSamsungHealthOrigin(packageName: String): Boolean =
        packageName == SAMSUNG_HEALTH_PACKAGE ||
            packageName.contains("shealth", ignoreCase = true) ||
            packageName.contains("samsung", ignoreCase = true) &&
            packageName.contains("health", ignoreCase = true)
}
