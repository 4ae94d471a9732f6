package requestcode

/** Request codes of the notifications' pending intents. */
object NotificationRequests {
    const val OPEN_APP = 1
    const val STOP_FTP = 2
}
