/*
 * The same options as a UTSJSONObject; path is lateinit, so reading it unset throws.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class FaceChinOptionsJSONObject : UTSJSONObject() {
  open lateinit var path: String
  open var complete: UTSCallback? = null
}
