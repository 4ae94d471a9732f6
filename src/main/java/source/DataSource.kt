package source

/** Where the main screen's data comes from; the repository reads through it. */
class DataSource
