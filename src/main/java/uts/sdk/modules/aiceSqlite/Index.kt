/*
 * Exposes the SQLite bridge as top-level functions. The plain functions forward straight to
 * SqlCore, and the ByJs variants turn a UTSCallback into a Kotlin string callback before
 * delegating. Open, close and run reply later through that callback with a JSON string, while the
 * status and open checks answer at once.
 */
package uts.sdk.modules.aiceSqlite

import io.dcloud.uts.UTSCallback

/**
 * @uni-idp no
 */
fun sqlSupported(): Boolean { return true }

/**
 * 由本原生库统一托管：当前路径是否已打开。
 *
 * @uni-idp no
 */
fun sqlIsOpen(path: String): Boolean { return SqlCore.isOpen(path) }

/**
 * 诊断快照（JSON 字符串）：队列/总量/当前活动/最大耗时/打开路径/孤儿回滚计数。
 *
 * @uni-idp no
 */
fun sqlStatus(): String { return SqlCore.status() }

/**
 * 打开指定路径的数据库（内置 SQLite 引擎）；重复打开复用句柄。
 *
 * @uni-idp no
 */
fun sqlOpen(path : String,  session : String, complete : (success : String) -> Unit) {
  SqlCore.open(path, session, complete)
}

/**
 * 关闭指定路径的数据库句柄。
 *
 * @uni-idp no
 */
fun sqlClose(path : String,  session : String, complete : (success : String) -> Unit) {
  SqlCore.close(path, session, complete)
}

/**
 * 执行操作数组（每项为 [类型, 参数]：s=查询，x=执行，m=批量执行）；
 * 返回 { ok, results:[...] }，每项为对应操作的结果 JSON。
 *
 * @uni-idp no
 */
fun sqlRun(path : String,  session : String,  ops : String, complete : (success : String) -> Unit) {
  SqlCore.run(path, session, ops, complete)
}

/**
 * @uni-idp no
 */
fun sqlSupportedByJs() : Boolean {
	return sqlSupported()
}

/**
 * @uni-idp no
 */
fun sqlIsOpenByJs(path : String) : Boolean {
	return sqlIsOpen(path)
}

/**
 * @uni-idp no
 */
fun sqlStatusByJs() : String {
	return sqlStatus()
}

/**
 * @uni-idp no
 */
@Suppress("UNCHECKED_CAST")
fun sqlOpenByJs(path : String,  session : String, complete : UTSCallback) {
	// 复用回调上已缓存的函数，没有则创建并缓存
	if (complete.fnJS == null) {
		// The wrapper is cached on fnJS, so repeated calls with the same UTSCallback reuse one
		// function object instead of allocating a new one each time. It only forwards the JSON
		// result string to the callback.
		complete.fnJS = fun(success : String){
			complete.invoke(success);
		}
	}
	sqlOpen(path, session, complete.fnJS as (success : String) -> Unit)
}

/**
 * @uni-idp no
 */
@Suppress("UNCHECKED_CAST")
fun sqlCloseByJs(path : String,  session : String, complete : UTSCallback) {
	if (complete.fnJS == null) {
		// Same cache-and-forward pattern as in sqlOpenByJs.
		complete.fnJS = fun(success : String){
			complete.invoke(success);
		}
	}
	sqlClose(path, session, complete.fnJS as (success : String) -> Unit)
}

/**
 * @uni-idp no
 */
@Suppress("UNCHECKED_CAST")
fun sqlRunByJs(path : String,  session : String,  ops : String, complete : UTSCallback) {
	if (complete.fnJS == null) {
		// Same cache-and-forward pattern as in sqlOpenByJs.
		complete.fnJS = fun(success : String){
			complete.invoke(success);
		}
	}
	sqlRun(path, session, ops, complete.fnJS as (success : String) -> Unit)
}
