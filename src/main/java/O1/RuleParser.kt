package O1

/** Reads a managed-domain entry: a domain (a leading "*." or "." allowed) and the policy for it and its subdomains. */
object RuleParser {
    private val LABEL = Regex("[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?")

    /**
     * The domain, lower case, to the policy.
     *
     * @throws IllegalArgumentException for a malformed domain or an empty policy
     */
    fun parse(name: String, value: String): Pair<String, String> {
        val domain = name.trim().lowercase().removePrefix("*").removePrefix(".")
        require(domain.split('.').all { LABEL.matches(it) }) { "Invalid domain: $name" }
        require(value.isNotBlank()) { "No policy for $name" }
        return domain to value.trim()
    }
}
