// Stand-in for the SimpleText library: the callback of a clickable span.
package com.jaychang.st

fun interface OnTextClickListener {
    fun onClicked(text: CharSequence?, range: Range?, tag: Any?)
}
