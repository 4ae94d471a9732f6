package internal.main.vpn

/** One speed sample of the tunnel, in bytes per second. */
data class SpeedSample(val download: Long, val upload: Long)
