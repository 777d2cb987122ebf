/*
 * Runs a repeating countdown and reports it through system notifications. startTimer resets the
 * shared fields and schedules a daemon Timer that fires once per interval. Each firing calls tick,
 * which subtracts one interval from remainingMinutes and posts the minutes left. Once nothing is
 * left, it posts a finished message with the alarm sound and cancels the timer. tick runs on the
 * timer's own thread, while startTimer and stopTimer run on the caller's thread.
 */
package app.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.lite.R
import java.util.Timer
import java.util.TimerTask

class HourglassNotifier(val activity: MapEditActivity) {

    /**
     * Holds the running timer, or null when none runs; stopTimer cancels and clears it.
     */
    var timer : Timer? = null
    var remainingMinutes = 0
    var selectedMinutes = 0
    var lastTriggerTime: Long = 0
    /**
     * Every start increments this, and all notifications of one run share it, so each replaces the
     * previous one of that run.
     */
    var alarmId = 0

    /**
     * Posts a high-priority alarm-category notification with text s under the current alarmId;
     * playAlarm adds the default alarm sound. Any exception is printed and swallowed, so a failed
     * post loses that notification without reaching the caller.
     */
    fun showNotification(s: String, playAlarm: Boolean) {
        val context = activity
        val msg = "raiseNotification: $s"
        FirebaseCrashlytics.getInstance().log("HourglassModule: $msg")
        try {
            val alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val builder = NotificationCompat.Builder(
                context.getApplicationContext(),
                "GeMMorg_channel_01"
            )
            builder.setSmallIcon(R.drawable.ic_hourglass_empty_white_24dp)
            builder.setCategory(NotificationCompat.CATEGORY_ALARM)
            builder.setContentTitle(context.getText(R.string.hourglass))
            builder.setContentText(s)
            builder.priority = NotificationCompat.PRIORITY_HIGH
            val notification = builder.build()
            // Cancel the notification when it is tapped
            notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
            if (playAlarm) {
                notification.sound = alarmSoundUri
                notification.audioStreamType = -1
                notification.audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            }
            // From Android O a notification only appears on an existing channel, so the channel is
            // created before every post; creating it again with the same id adds no second
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "GeMMorg_channel_01",
                    context.getString(R.string.hourglass),
                    NotificationManager.IMPORTANCE_HIGH
                )
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                NotificationManagerCompat.from(context).notify(alarmId, notification)
            } else {
                NotificationManagerCompat.from(context.applicationContext).notify(alarmId, notification)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the hourglass: [count] rounds of [intervalMinutes] minutes. After each round the
     * remaining time is posted as a notification; the last one plays the alarm sound. A running
     * hourglass is replaced.
     */
    fun startTimer(count: Int, intervalMinutes: Int) {
        FirebaseCrashlytics.getInstance().log("HourglassModule: startTimer $count x $intervalMinutes")
        // Cancels any running hourglass first, so two timers never tick against the same fields.
        stopTimer()
        selectedMinutes = intervalMinutes
        // For example count 3 and intervalMinutes 10 give 30: the ticks at 10 and 20 minutes post
        // 20 and 10 remaining, and the one at 30 plays the alarm.
        remainingMinutes = count * intervalMinutes
        lastTriggerTime = System.currentTimeMillis()
        alarmId++
        val period = intervalMinutes * 60_000L
        // The first run comes one full period after the start, and each later run follows one
        // period after the last.
        val newTimer = Timer("hourglass", true)
        newTimer.schedule(object : TimerTask() {
            override fun run() {
                tick()
            }
        }, period, period)
        timer = newTimer
    }

    /**
     * One round of the running hourglass has passed (run by its timer): the remaining time is
     * posted, or at the end the alarm, after which the timer stops.
     */
    fun tick() {
        lastTriggerTime = System.currentTimeMillis()
        remainingMinutes -= selectedMinutes
        // A count of 0 or less already leaves remainingMinutes at or below zero, so the first tick
        // raises the alarm; the value is then clamped to 0.
        if (remainingMinutes <= 0) {
            remainingMinutes = 0
            showNotification(activity.getString(R.string.hourglass_finished), true)
            // Cancelling from inside the task lets this run finish and stops every later run.
            stopTimer()
        } else {
            showNotification(activity.getString(R.string.hourglass_remaining, remainingMinutes), false)
        }
    }

    fun stopTimer() {
        timer?.cancel()
        timer = null
    }
}
