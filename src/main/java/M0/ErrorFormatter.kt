package M0

/** An error as a line for the user. */
object ErrorFormatter {
    fun format(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
}
