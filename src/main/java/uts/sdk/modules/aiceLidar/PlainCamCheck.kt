package uts.sdk.modules.aiceLidar

import android.widget.CompoundButton

/**
 * CompoundButton.OnCheckedChangeListener (which = "side" -> sideOn, else oldOn).
 */
open class PlainCamCheck(cam: PlainCamAndroid, which: String) : CompoundButton.OnCheckedChangeListener {
    open lateinit var cam: PlainCamAndroid
    open lateinit var which: String

    init {
        this.cam = cam
        this.which = which
    }

    /**
     * isChecked is passed through unchanged and buttonView is ignored.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only the exact string "side" sets sideOn; every other value goes to oldOn.
        if (which == "side") {
            cam.sideOn = isChecked
        } else {
            cam.oldOn = isChecked
        }
    }
}
