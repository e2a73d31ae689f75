// Stand-in for the SimpleText library: the character range [from, to) of a matched span.
package com.jaychang.st

class Range(val from: Int, val to: Int)
