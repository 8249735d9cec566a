/*
 * Typed options that carry only an optional completion callback, which receives a JSON result.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class LocalWarmupOptions (
  open var complete: ((result: UTSJSONObject) -> Unit)? = null
) : UTSObject()
