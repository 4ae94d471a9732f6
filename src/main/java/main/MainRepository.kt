package main

import source.DataSource

/** The main screen's repository, over its [DataSource]. */
class MainRepository(val dataSource: DataSource)
