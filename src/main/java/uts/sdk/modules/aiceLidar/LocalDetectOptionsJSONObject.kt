/*
 * The same fields as a UTSJSONObject; reading the lateinit path before assignment throws, while
 * the other fields default to null.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LocalDetectOptionsJSONObject : UTSJSONObject() {
  open lateinit var path: String
  open var lensConf: Number? = null
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
}
