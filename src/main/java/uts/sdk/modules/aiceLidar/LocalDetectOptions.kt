/*
 * Typed options pairing a required path and an optional lensConf with separate success and fail
 * callbacks, each taking a JSON result.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class LocalDetectOptions (
  @JsonNotNull
  open var path: String,
  open var lensConf: Number? = null,
  open var success: ((result: UTSJSONObject) -> Unit)? = null,
  open var fail: ((result: UTSJSONObject) -> Unit)? = null
) : UTSObject()
