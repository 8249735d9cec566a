/*
 * Typed options holding a required path and an optional callback that receives a JSON result.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class FaceChinOptions (
  @JsonNotNull
  open var path: String,
  open var complete: ((result: UTSJSONObject) -> Unit)? = null
) : UTSObject()
