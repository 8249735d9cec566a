/*
 * UTSJSONObject form holding only a nullable completion callback, which is null by default.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LocalWarmupOptionsJSONObject : UTSJSONObject() {
  open var complete: UTSCallback? = null
}
