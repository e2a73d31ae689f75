package com.soltador.taash.util

import android.content.Context

import com.c.a.a.a_2

object Toaster {
    fun showShortToast(context: Context, message : String, backgroundColor: Int){
        // Short and long differ only in the duration constant passed to a_2.a.
        a_2.a(context, message, a_2.a, backgroundColor).show()
    }

    fun showLongToast(context: Context, message: String, backgroundColor: Int){
        a_2.a(context, message, a_2.b, backgroundColor).show()
    }
}
