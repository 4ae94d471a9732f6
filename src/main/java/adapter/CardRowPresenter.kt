package adapter

import androidx.leanback.widget.RowHeaderPresenter

/** The header of a main-screen row: its title (the headers are hidden, the row keeps its title). */
class CardRowPresenter : RowHeaderPresenter()
