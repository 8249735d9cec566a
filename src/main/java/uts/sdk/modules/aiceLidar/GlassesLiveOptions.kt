/*
 * Typed options with an optional numeric lensConf and a completion callback that receives a JSON
 * result.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class GlassesLiveOptions (
  open var lensConf: Number? = null,
  open var complete: ((result: UTSJSONObject) -> Unit)? = null
) : UTSObject()
