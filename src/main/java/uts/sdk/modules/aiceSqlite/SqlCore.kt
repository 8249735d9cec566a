/*
 * Runs every open, close and SQL batch on one daemon worker thread, so database calls never
 * overlap and execute in submission order. Each public call goes through submit, which counts it
 * as pending, applies the session check, runs the job and hands a JSON string to the callback.
 * Each single operation is wrapped by track, which records the running label, the elapsed time and
 * the slowest operation for status. Handles are kept by path in dbs and reused across calls, and
 * failures come back as JSON objects with ok false, a code and a message rather than as thrown
 * exceptions.
 */
package uts.sdk.modules.aiceSqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * 由本库统一托管打开的数据库（内置 SQLite 引擎），所有操作在单一后台线程上串行执行。
 *
 * 引擎内建监测：队列深度、运行耗时、慢 SQL、打开清单、孤儿回滚。
 */
internal object SqlCore {

    /**
     * Appended to the end of every error message built in this object.
     */
    private const val SUFFIX = ",https://ask.dcloud.net.cn/article/282"
    /**
     * Used only when the path has no handle in dbs; every other failure uses CODE_ERROR.
     */
    private const val CODE_NOT_OPEN = -1401
    private const val CODE_ERROR = -1404

    /**
     * Keyed by the exact path string, so two spellings of the same file get separate handles. It
     * is written from the worker but read by isOpen and status on caller threads.
     */
    private val dbs = ConcurrentHashMap<String, SQLiteDatabase>()

    /**
     * A single thread means operations queue instead of running concurrently; as a daemon it does
     * not keep the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aice-sqlite").apply { isDaemon = true }
    }

    // ===== 引擎监测（只读快照供 status 读取） =====
    @Volatile private var runStart = 0L      // 当前运行开始 ms；0=空闲
    @Volatile private var runLabel = ""      // 当前运行语句/操作摘要
    @Volatile private var maxMs = 0L         // 进程内最大耗时
    @Volatile private var maxLabel = ""
    @Volatile private var orphanRollbacks = 0
    @Volatile private var orphanAt = 0L
    /**
     * pending counts jobs submitted but not yet finished; total counts tracked operations, so one
     * run call with three ops adds three.
     */
    private val pending = AtomicLong(0)
    private val total = AtomicLong(0)
    /**
     * Read and written only inside checkSession, which always runs on the worker thread.
     */
    private var lastSession = ""

    fun isOpen(path: String): Boolean = dbs.containsKey(path)

    // ---------------- JSON 入口（结果以 JSON 字符串回传）----------------

    fun status(): String {
        val o = JSONObject()
        // runStart is read once; 0 means idle, which gives busyMs 0 and an empty running label
        // even though runLabel may still hold the last label.
        val rs = runStart
        o.put("pending", pending.get())
        o.put("total", total.get())
        o.put("busyMs", if (rs > 0) (System.currentTimeMillis() - rs) else 0L)
        o.put("running", if (rs > 0) runLabel else "")
        o.put("maxMs", maxMs)
        o.put("maxSql", maxLabel)
        o.put("open", JSONArray(dbs.keys.toList()))
        o.put("orphanRollbacks", orphanRollbacks)
        o.put("orphanAt", orphanAt)
        return o.toString()
    }

    fun open(path: String, session: String, done: (String) -> Unit) = submit(session, done) {
        track("OPEN $path") { doOpen(path) }
    }

    fun close(path: String, session: String, done: (String) -> Unit) = submit(session, done) {
        track("CLOSE $path") { doClose(path) }
    }

    fun run(path: String, session: String, opsJson: String, done: (String) -> Unit) = submit(session, done) {
        // An unparsable ops string throws here, and submit turns it into a single error object
        // instead of a results array.
        val ops = JSONArray(opsJson)
        val results = StringBuilder("{\"ok\":true,\"results\":[")
        for (i in 0 until ops.length()) {
            if (i > 0) results.append(',')
            // Each element should be [type, arg]. A missing or non-array element gets an empty
            // type and takes the error branch, still adding one entry so results match ops by
            // index.
            val op = ops.optJSONArray(i)
            val type = op?.optString(0).orEmpty()
            val arg = op?.opt(1)
            // The monitoring label is the SQL text itself for s and x, or something like "m [3]"
            // for a batch of three statements.
            val label = if (arg is String) arg else "$type [${(arg as? JSONArray)?.length() ?: 0}]"
            // track catches failures, so a failing op leaves an error object in its slot and the
            // ops after it still run.
            results.append(track(label) {
                when (type) {
                    "s" -> doSelect(path, arg as? String)
                    "x" -> doExec(path, arg as? String)
                    "m" -> doExecMany(path, arg as? JSONArray)
                    else -> err(CODE_ERROR, "parameter can't be null$SUFFIX")
                }
            })
        }
        results.append("]}")
        results.toString()
    }

    private fun submit(session: String, done: (String) -> Unit, job: () -> String) {
        pending.incrementAndGet()
        worker.execute {
            val r = runCatching {
                checkSession(session)
                job()
            }.getOrElse { err(CODE_ERROR, "$it$SUFFIX") }
            // Decremented before the callback, so a status call made inside the callback no longer
            // counts this job.
            pending.decrementAndGet()
            // An exception thrown by the callback is swallowed and does not propagate out of the
            // worker task.
            runCatching { done(r) }
        }
    }

    /** 包一层测耗时与运行清单（按语句/操作摘要截取，防撑爆内存）。 */
    private fun track(label: String, job: () -> String): String {
        val s = System.currentTimeMillis()
        // Labels longer than 120 characters keep only their first 120, for example a long INSERT
        // text.
        runLabel = if (label.length > 120) label.substring(0, 120) else label
        runStart = s
        val r = runCatching { job() }.getOrElse { err(CODE_ERROR, "$it$SUFFIX") }
        val e = System.currentTimeMillis() - s
        // maxMs only grows for the life of the process, and maxLabel keeps the label of that
        // slowest op.
        if (e > maxMs) {
            maxMs = e
            maxLabel = runLabel
        }
        runStart = 0L
        total.incrementAndGet()
        return r
    }

    /**
     * session 变更时，所有连接上未结束的事务都视为孤儿并强制回退；
     * 首次设置 session 时不回退。
     */
    private fun checkSession(session: String) {
        // An empty session skips the check and leaves lastSession unchanged.
        if (session.isEmpty()) return
        if (session != lastSession) {
            val first = lastSession.isEmpty()
            lastSession = session
            // The first non-empty session rolls nothing back. Each later change ends every open
            // handle's transactions without marking them successful, which rolls them back.
            if (!first) {
                for (db in dbs.values) {
                    val n = endTransactions(db)
                    if (n > 0) {
                        // Counts rolled-back levels, not handles: two handles with 2 and 1 open
                        // levels add 3.
                        orphanRollbacks += n
                        orphanAt = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    /** 回退连接上所有未结束事务，返回回退层数。 */
    private fun endTransactions(db: SQLiteDatabase): Int {
        var n = 0
        // Capped at 64 levels so a handle that keeps reporting inTransaction cannot loop forever.
        // If inTransaction or endTransaction throws, the loop stops and returns the levels ended
        // so far.
        while (n < 64) {
            val active = try { db.inTransaction() } catch (e: Exception) { false }
            if (!active) break
            try { db.endTransaction() } catch (e: Exception) { break }
            n++
        }
        return n
    }

    // ---------------- 引擎逻辑 ----------------

    private fun doOpen(path: String): String {
        if (path.isEmpty()) return err(CODE_ERROR, "parameter can't be null$SUFFIX")
        // A path that is already open returns reused true without touching the file.
        if (dbs.containsKey(path)) return "{\"ok\":true,\"reused\":true}"
        val file = File(path)
        // Missing parent directories and the file are created first; failures here are ignored and
        // left for openDatabase to report.
        if (!file.exists()) {
            file.parentFile?.let { if (!it.exists()) it.mkdirs() }
            try {
                file.createNewFile()
            } catch (e: IOException) {
                // 创建失败交由 openDatabase 抛错
            }
        }
        return try {
            // The handle is stored only after a successful open, so a failed open leaves dbs
            // unchanged.
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY, null)
            dbs[path] = db
            "{\"ok\":true,\"reused\":false}"
        } catch (e: Exception) {
            err(CODE_ERROR, "$e$SUFFIX")
        }
    }

    private fun doClose(path: String): String {
        if (path.isEmpty()) return err(CODE_ERROR, "parameter can't be null$SUFFIX")
        val db = dbs[path] ?: return err(CODE_NOT_OPEN, "Not Open$SUFFIX")
        // 关闭前先回退可能的残留事务
        endTransactions(db)
        try {
            db.close()
        } finally {
            dbs.remove(path)
        }
        return "{\"ok\":true}"
    }

    private fun doExec(path: String, sql: String?): String {
        if (path.isEmpty() || sql.isNullOrEmpty()) return err(CODE_ERROR, "parameter can't be null$SUFFIX")
        val db = dbs[path] ?: return err(CODE_NOT_OPEN, "Not Open$SUFFIX")
        return try {
            db.execSQL(sql)
            "{\"ok\":true}"
        } catch (e: Exception) {
            err(CODE_ERROR, "$e$SUFFIX")
        }
    }

    private fun doExecMany(path: String, arr: JSONArray?): String {
        if (path.isEmpty() || arr == null) return err(CODE_ERROR, "parameter can't be null$SUFFIX")
        val db = dbs[path] ?: return err(CODE_NOT_OPEN, "Not Open$SUFFIX")
        // An empty batch is rejected the same way as a missing one.
        if (arr.length() <= 0) return err(CODE_ERROR, "parameter can't be null$SUFFIX")
        try {
            // No transaction is opened here. If the third of five statements fails, the first two
            // stay executed and the last two are skipped.
            for (i in 0 until arr.length()) {
                val x = arr.optString(i)
                // Blank or whitespace-only entries are skipped; non-string entries run as their
                // string form.
                if (x.trim().isNotEmpty()) db.execSQL(x)
            }
            return "{\"ok\":true}"
        } catch (e: Exception) {
            return err(CODE_ERROR, "$e$SUFFIX")
        }
    }

    private fun doSelect(path: String, sql: String?): String {
        // Unlike the other ops, the handle is checked before the SQL text, so an unopened or empty
        // path reports not-open even for empty SQL.
        val db = dbs[path] ?: return err(CODE_NOT_OPEN, "Not Open$SUFFIX")
        if (sql == null || sql.isEmpty()) return err(CODE_ERROR, "parameter can't be null$SUFFIX")
        var cursor: Cursor? = null
        return try {
            cursor = db.rawQuery(sql, null)
            val rows = JSONArray()
            if (cursor.moveToFirst()) {
                val cols = cursor.columnNames
                do {
                    val o = JSONObject()
                    for (i in cols.indices) {
                        when (cursor.getType(i)) {
                            // Integers are read as long; floats are read as double and passed
                            // through a BigDecimal built from that double's decimal string before
                            // being stored.
                            Cursor.FIELD_TYPE_INTEGER ->
                                o.put(cols[i], cursor.getLong(i))
                            Cursor.FIELD_TYPE_FLOAT ->
                                o.put(cols[i], BigDecimal(cursor.getDouble(i).toString()).toDouble())
                            Cursor.FIELD_TYPE_STRING ->
                                o.put(cols[i], cursor.getString(i))
                            Cursor.FIELD_TYPE_BLOB ->
                                o.put(cols[i], Arrays.toString(cursor.getBlob(i)))
                            Cursor.FIELD_TYPE_NULL ->
                                o.put(cols[i], JSONObject.NULL)
                        }
                    }
                    rows.put(o)
                } while (cursor.moveToNext())
            }
            "{\"ok\":true,\"rows\":$rows}"
        } catch (e: Exception) {
            err(CODE_ERROR, "$e$SUFFIX")
        } finally {
            // The cursor is closed on success and on failure, and close errors are ignored so they
            // cannot replace the result.
            try { cursor?.close() } catch (e: Exception) { }
        }
    }

    /**
     * The message goes in through JSONObject, so quotes inside exception text are escaped in the
     * returned string.
     */
    private fun err(code: Int, message: String): String {
        return JSONObject().apply {
            put("ok", false)
            put("code", code)
            put("message", message)
        }.toString()
    }
}
