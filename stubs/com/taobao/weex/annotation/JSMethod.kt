/* Stand-in for the host's weex annotation marking a component method callable from the page. */
package com.taobao.weex.annotation

annotation class JSMethod(val uiThread: Boolean = true)
