package registry

import main.MainPresenter

/** The registries that keep the app's presenters, one per kind ([get]'s flag). */
object PresenterRegistries {
    private val registries = HashMap<Boolean, PresenterRegistry>()

    @JvmStatic
    fun get(retained: Boolean): PresenterRegistry = registries.getOrPut(retained) { PresenterRegistry() }
}

/** Keeps the registered presenters; a presenter is registered with its host already set. */
class PresenterRegistry {
    val presenters = mutableListOf<MainPresenter>()

    fun register(presenter: MainPresenter) {
        presenters.add(presenter)
    }
}
