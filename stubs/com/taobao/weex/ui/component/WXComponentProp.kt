/* Stand-in for the host's weex annotation binding a page prop to a component setter. */
package com.taobao.weex.ui.component

annotation class WXComponentProp(val name: String)
