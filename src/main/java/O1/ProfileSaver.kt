package O1

import com.ixtetro.core.profile.Profile
import java.io.OutputStream

/** Writes the profile's text to the stream and closes it. */
class ProfileSaver(private val profile: Profile, private val output: OutputStream) : Runnable {
    override fun run() {
        output.use { it.write(profile.content.toByteArray()) }
    }
}
