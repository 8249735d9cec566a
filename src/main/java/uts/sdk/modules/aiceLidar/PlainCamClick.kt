/*
 * Routes a view click to PlainCamAndroid.onTap with a tag fixed at construction, so one class
 * serves every button, told apart only by its string.
 */
package uts.sdk.modules.aiceLidar

import android.view.View

/**
 * View.OnClickListener that forwards its tag to cam.onTap.
 */
open class PlainCamClick(cam: PlainCamAndroid, tag: String) : View.OnClickListener {
    open lateinit var cam: PlainCamAndroid
    open lateinit var tag: String

    init {
        this.cam = cam
        this.tag = tag
    }

    override fun onClick(v: View?) {
        cam.onTap(tag)
    }
}
