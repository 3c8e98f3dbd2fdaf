/*
 * Runs widget icon downloads as WorkManager jobs. enqueueLeftSlid and enqueueLockscreen turn the
 * list into JSON, compress it into the work input and enqueue a unique, network-constrained
 * one-time request named by type. doWork decompresses and parses that list, hands it to
 * WidgetIconDownloader with a DownloadCallback, waits on a latch and maps the success flag to
 * success, retry or failure. With REPLACE, a new enqueue of a type cancels any pending or running
 * request of that type.
 */
package com.transsion.magazineservice.widget

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import compression.Compression
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.transsion.lockscreen.widget.WidgetBean
import log.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class WidgetDownloadWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    // Only one retry is allowed; after that the work fails.
    private fun retryOrFail(dataType: String): Result {
        // runAttemptCount starts at 0, so the first run retries and the second run fails. With
        // LINEAR backoff of 10 s, the retry comes about 10 s later.
        return if (runAttemptCount < 1) {
            Logger.d(TAG, "doWork retry type=$dataType")
            Result.retry()
        } else {
            Logger.d(TAG, "doWork failure (max attempts reached) type=$dataType")
            Result.failure()
        }
    }

    override fun doWork(): Result {
        // A missing type is a permanent failure and is never retried.
        val dataType = inputData.getString(KEY_DATA_TYPE)
            ?: return Result.failure()

        // Any exception from decompressing, parsing or downloading reaches the catch below and
        // counts as an attempt, just as a failed download does.
        return try {
            Logger.d(TAG, "doWork start type=$dataType attempt=$runAttemptCount")

            val compressedData = inputData.getByteArray(KEY_DATA_LIST)
            // The TypeToken keeps the List<WidgetBean> element type, which Gson needs because
            // generic types are erased.
            val type = object : TypeToken<List<WidgetBean>>() {}.type
            val widgetList: List<WidgetBean> = gson.fromJson(Compression.decompress(compressedData), type)

            // Only read for the success log.
            val downloadedWidgets = AtomicReference<List<WidgetBean>>(emptyList())

            val isDownloadSuccess = AtomicBoolean(false)
            // A count of 1 matches the single callback call per download run.
            val latch = CountDownLatch(1)

            // Passing runAttemptCount lets the callback accept a partial download on the second
            // run.
            WidgetIconDownloader().downloadWidgetIcons(
                widgetList,
                DownloadCallback(
                    dataType = dataType,
                    reference = downloadedWidgets,
                    success = isDownloadSuccess,
                    attempt = runAttemptCount,
                    latch = latch
                )
            )
            // downloadWidgetIcons calls the callback before it returns, so this wait normally ends
            // at once. Its result is ignored, and a timeout leaves isDownloadSuccess false.
            latch.await(5, TimeUnit.MINUTES)

            // False after onFailure, after a partial result on attempt 0, or after a timeout.
            if (!isDownloadSuccess.get()) {
                return retryOrFail(dataType)
            }

            Logger.d(TAG, "doWork success type=$dataType total=${downloadedWidgets.get().size}")

            return Result.success()


        } catch (e: Exception) {
            Logger.d(TAG, "doWork exception type=$dataType: ${e.message}")
            retryOrFail(dataType)
        }
    }

    companion object {
        private const val TAG = "WidgetDownloadWorker"
        private const val KEY_DATA_TYPE = "data_type"
        private const val KEY_DATA_LIST = "data_list"
        /**
         * A single Gson instance serves both the enqueue side and doWork.
         */
        private val gson = Gson()

        @JvmStatic
        fun enqueueLeftSlid(ctx: Context, leftSlidList: List<WidgetBean>): Boolean =
            enqueue(ctx, leftSlidList, "left_slid", "widget_download_work_left_slid")

        @JvmStatic
        fun enqueueLockscreen(ctx: Context, lockscreenList: List<WidgetBean>): Boolean =
            enqueue(ctx, lockscreenList, "lockscreen", "widget_download_work_lockscreen")

        /**
         * Returns true once enqueueUniqueWork returns without throwing; this does not mean the
         * work has run.
         */
        private fun enqueue(context: Context, list: List<WidgetBean>, dataType: String, workName: String): Boolean {
            return try {
                // WorkManager limits the size of Data. If the compressed list is larger, build
                // throws and the catch returns false.
                val inputData = Data.Builder()
                    .putString(KEY_DATA_TYPE, dataType)
                    .putByteArray(KEY_DATA_LIST, Compression.compress(gson.toJson(list)))
                    .build()

                // The work waits for a connected network. Low storage is explicitly not a
                // constraint.
                val constraints = Constraints.Builder()
                    .setRequiresStorageNotLow(false)
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val workRequest = OneTimeWorkRequest.Builder(WidgetDownloadWorker::class.java)
                    .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10, TimeUnit.SECONDS
                    )
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .build()
                Logger.d(TAG, "submit widget download work type=$dataType size=${list.size}")
                // Each type has its own work name, so left_slid and lockscreen requests never
                // replace each other.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        workName,
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )
                true
            } catch (e: Exception) {
                Logger.d(TAG, "submit widget download work error: ${e.message}")
                false
            }
        }

    }
}
