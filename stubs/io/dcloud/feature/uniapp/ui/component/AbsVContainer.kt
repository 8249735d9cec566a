/* Stand-in for the uni-app host's container component type. */
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
