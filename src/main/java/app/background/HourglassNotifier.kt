package app.background

import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import b0.r_2
import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.lite.R
import java.util.Timer

/**
 * Keeps the hourglass timer state for one editor activity and posts its notifications.
 */
class HourglassNotifier(val activity: MapEditActivity) {

    var timer : Timer? = null
    var remainingMinutes = 0
    var selectedMinutes = 0
    var lastTriggerTime: Long = 0
    var alarmId = 0

    /**
     * Every call is logged to Crashlytics first, so the notification shows up in crash reports
     * even when posting it fails.
     */
    fun showNotification(s: String, playAlarm: Boolean) {
        val context = activity
        val msg = "raiseNotification: $s"
        FirebaseCrashlytics.getInstance().log("HourglassModule: $msg")
        try {
            val alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val builder = b0.i_2(
                context.getApplicationContext(),
                "GeMMorg_channel_01"
            )
            builder.p.icon = R.drawable.ic_hourglass_empty_white_24dp
            builder.l = "alarm"
            builder.e = b0.i_2.b(context.getText(R.string.hourglass))
            builder.f = b0.i_2.b(s)
            builder.h = 1
            val notification = builder.p
            val tesmo2 = notification
            // Cancel the notification when it is tapped
            tesmo2.flags = tesmo2.flags or 0x10
            if (playAlarm) {
                notification.sound = alarmSoundUri
                // -1 sets no legacy stream type; the audio attributes below control playback
                // instead.
                notification.audioStreamType = -1
                notification.audioAttributes = b0.h_2.a(
                    b0.h_2.d(
                        b0.h_2.c(
                            b0.h_2.b(),
                            4
                        ), 5
                    )
                )
            }
            // Notification channels exist only from API 26, so the channel is created just on
            // those versions before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b6.h_2.o()
                val mChannel = b6.h_2.c(context.getString(R.string.hourglass))
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
                r_2(context).a(builder.a())
            } else {
                r_2(context.applicationContext).a(builder.a())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
