package profile

/** The profiles row's only item while no profile is stored. */
class ProfilePlaceholder : ProfileItem {
    override fun name(): String = ""

    override fun identity(): Any = ProfilePlaceholder::class

    override fun version(): Any = 0
}
