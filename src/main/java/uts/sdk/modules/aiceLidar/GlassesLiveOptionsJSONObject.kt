/*
 * Holds lensConf and a completion callback as UTSJSONObject fields, both null unless set.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GlassesLiveOptionsJSONObject : UTSJSONObject() {
  open var lensConf: Number? = null
  open var complete: UTSCallback? = null
}
