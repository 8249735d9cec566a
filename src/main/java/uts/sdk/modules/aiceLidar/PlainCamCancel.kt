package uts.sdk.modules.aiceLidar

import android.content.DialogInterface

/**
 * DialogInterface.OnCancelListener that forwards a dialog cancel to cam.onCancel().
 */
open class PlainCamCancel(cam: PlainCamAndroid) : DialogInterface.OnCancelListener {
    open lateinit var cam: PlainCamAndroid

    init {
        this.cam = cam
    }

    /**
     * A dialog cancel, such as the back key or a touch outside, goes to cam.onCancel. The dialog
     * argument is unused.
     */
    override fun onCancel(dialog: DialogInterface?) {
        cam.onCancel()
    }
}
