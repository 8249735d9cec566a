/* Stand-in for the uni-app host's page instance and component types (io.dcloud.feature.uniapp). */
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context?)
