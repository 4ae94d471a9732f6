package Y1

import android.os.Parcel
import android.os.Parcelable

/**
 * A proxy of a group of a profile: a card of the proxy grid, and on the main screen a group's card
 * ([proxyName] its selected proxy). ProxyGroupActivity takes the group's key as its "data" extra.
 */
data class Key(val profileName: String, val proxyGroupName: String, var proxyName: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(profileName)
        dest.writeString(proxyGroupName)
        dest.writeString(proxyName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Key> {
            override fun createFromParcel(source: Parcel) =
                Key(source.readString()!!, source.readString()!!, source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<Key>(size)
        }
    }
}
