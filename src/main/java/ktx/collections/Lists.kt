package ktx.collections

import com.badlogic.gdx.utils.Pool

/** Adds all items contained inside each nested iterable to a new list. */
fun <Type, C: Iterable<Type>> PooledList<out C>.flatten(): PooledList<Type> {
    // The result always uses the default node pool, not this list's pool; an empty outer list
    // gives an empty result.
    val list = gdxListOf<Type>()
    for (iterable in this) {
        list.addAll(iterable)
    }
    return list
}

/** Creates an empty list with the specified [pool] as a backing pool. */
fun <Type> gdxListOf(pool: Pool<PooledList.Node<Type>> = NodePool.pool()): PooledList<Type> = PooledList(pool)

/** Creates a list containing [elements] with the specified [pool] as a backing pool. */
fun <Type> gdxListOf(elements: Array<Type>, pool: Pool<PooledList.Node<Type>> = NodePool.pool()): PooledList<Type> =
    PooledList(pool).apply { addAll(elements) }

/** Returns a new list contain all elements in [this]. */
fun <Type> Iterable<Type>.toGdxList(pool : Pool<PooledList.Node<Type>> = NodePool.pool()): PooledList<Type> {
    // this@toGdxList names the receiver; bare this inside apply is the new list.
    return PooledList(pool).apply { addAll(this@toGdxList) }
}

/** Returns a new list contain all elements in [this]. */
fun <Type> Array<Type>.toGdxList(pool : Pool<PooledList.Node<Type>> = NodePool.pool()): PooledList<Type> {
    return PooledList(pool).apply { addAll(this@toGdxList) }
}
