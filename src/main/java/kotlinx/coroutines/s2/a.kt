/*
 * Interface with a suspending and a plain method, both taking any value.
 */
package kotlinx.coroutines.s2

interface a  {
    suspend fun a(value: Any)
    fun b(value: Any)
}
