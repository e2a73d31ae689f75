// Stand-in for Play services' GoogleApiClient: services are installed and current here, so the
// client holds its APIs and never fails to connect.
package com.google.android.gms.common.api

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult

class Api<O> internal constructor(internal val name: String)

class GoogleApiClient private constructor(internal val apis: Map<Api<*>, Any?>) {
    /** Called when the client cannot connect: never, here. */
    fun interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    /**
     * enableAutoManage ignores its arguments, unlike the real one.
     */
    class Builder(context: Context) {
        private val apis = LinkedHashMap<Api<*>, Any?>()

        /** The client is connected for the activity's life; with services present it never fails. */
        fun enableAutoManage(activity: FragmentActivity, listener: OnConnectionFailedListener): Builder = this

        fun <O> addApi(api: Api<O>, options: O): Builder = apply { apis[api] = options }

        fun build(): GoogleApiClient = GoogleApiClient(apis.toMap())
    }
}
