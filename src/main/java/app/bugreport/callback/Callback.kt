/*
 * Declares a generic success-or-failure callback with an optional failure message.
 */
package app.bugreport.callback

interface Callback<T> {
    fun onSuccess(data: T)
    fun onFailure(throwable: Throwable, message: String? = null)
}
