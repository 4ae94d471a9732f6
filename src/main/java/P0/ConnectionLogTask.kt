package P0

import com.ixtetro.core.ConnectionRecord
import com.ixtetro.database.AppDatabase

/** Log-database work for one connection record; tag 1 stores it. */
class ConnectionLogTask(private val tag: Int, private val record: ConnectionRecord) : Runnable {
    override fun run() {
        when (tag) {
            1 -> AppDatabase.getInstance().recordDao().insert(record)
        }
    }
}
