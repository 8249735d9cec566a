/*
 * Tests the SQLite plug-in through its callback-based ByJs functions. Each of these functions
 * answers once with a JSON string. call() starts one function and waits for that string. sqlRun
 * answers with a results array holding one entry per op, in order. A failing op leaves an error
 * code in its own slot, and the later ops still run. -1401 marks a path that was never opened, and
 * -1404 marks an op that failed.
 */
package uts.sdk.modules.aiceSqlite

import io.dcloud.uts.UTSCallback
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqliteTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Calls one ByJs function and waits for the JSON its callback gets. */
    private fun call(start: (UTSCallback) -> Unit): JSONObject {
        // Each call gets its own queue, so answers from different calls cannot mix.
        val answers = LinkedBlockingQueue<String>()
        start(object : UTSCallback() {
            override fun invoke(vararg args: Any?) { answers.add(args[0] as String) }
        })
        // Waits at most 10 seconds; on a timeout, !! turns the missing answer into a test failure.
        return JSONObject(answers.poll(10, TimeUnit.SECONDS)!!)
    }

    @Test fun openRunSelectAndClose() {
        // The folder "sub" does not yet exist in the fresh temp folder, and the open still answers
        // ok.
        val path = File(tmp.root, "sub/aice.db").path
        assertTrue(call { sqlOpenByJs(path, "s1", it) }.getBoolean("ok"))
        // Opening the same path and name a second time answers reused.
        assertTrue(call { sqlOpenByJs(path, "s1", it) }.getBoolean("reused"))
        val ops = """[["x","CREATE TABLE t(id INTEGER, name TEXT, note TEXT)"],
            ["m",["INSERT INTO t VALUES(1,'a',NULL)"," ","INSERT INTO t VALUES(2,'b','n')"]],
            ["s","SELECT id, name, note FROM t ORDER BY id"]]"""
        val results = call { sqlRunByJs(path, "s1", ops, it) }.getJSONArray("results")
        // Each row is an object keyed by column name. SQL NULL becomes JSON null, and integers
        // stay numbers.
        assertEquals("""{"ok":true,"rows":[{"id":1,"name":"a","note":null},{"id":2,"name":"b","note":"n"}]}""",
            results.getJSONObject(2).toString())
        // sqlIsOpenByJs answers directly, with no callback.
        assertTrue(sqlIsOpenByJs(path))
        assertTrue(call { sqlCloseByJs(path, "s1", it) }.getBoolean("ok"))
        assertFalse(sqlIsOpenByJs(path))
    }

    @Test fun opsOnAnUnopenedPathGiveMinus1401() {
        val path = File(tmp.root, "never.db").path
        // All three kinds, s, x and m, are tried on a path that was never opened.
        val results = call { sqlRunByJs(path, "", """[["s","SELECT 1"],["x","SELECT 1"],["m",["SELECT 1"]]]""", it) }
            .getJSONArray("results")
        // Every op and the close answer -1401.
        for (i in 0 until 3) assertEquals(-1401, results.getJSONObject(i).getInt("code"))
        assertEquals(-1401, call { sqlCloseByJs(path, "", it) }.getInt("code"))
    }

    @Test fun aFailingOpLeavesItsErrorAndTheRestStillRun() {
        val path = File(tmp.root, "e.db").path
        call { sqlOpenByJs(path, "", it) }
        // "NOT SQL" and the op kind "q" both give -1404, and the SELECT after them still returns v
        // = 2.
        val results = call { sqlRunByJs(path, "", """[["x","NOT SQL"],["q","SELECT 1"],["s","SELECT 2 AS v"]]""", it) }
            .getJSONArray("results")
        assertEquals(-1404, results.getJSONObject(0).getInt("code"))
        assertEquals(-1404, results.getJSONObject(1).getInt("code"))
        assertEquals(2, results.getJSONObject(2).getJSONArray("rows").getJSONObject(0).getInt("v"))
        call { sqlCloseByJs(path, "", it) }
    }
}
