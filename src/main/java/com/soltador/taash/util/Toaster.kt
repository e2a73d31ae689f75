package com.soltador.taash.util

import android.content.Context

import com.c.a.a.a_2

object Toaster {
    // type picks the toast's colour: 0 info, 1 success, 2 warning, 3 error.
    fun showShortToast(context: Context, message : String, type: Int){
        // Short and long differ only in the duration constant passed to a_2.a.
        a_2.a(context, message, a_2.a, type).show()
    }

    fun showLongToast(context: Context, message: String, type: Int){
        a_2.a(context, message, a_2.b, type).show()
    }
}
