package kd.bos.olapServer.collections.objectModel

/**
 * Items can be fetched by key here and by position through the inherited collection.
 */
interface IImmutableKeyedCollection<TKey, TValue> : IImmutableCollection<TValue> {
    /// <summary>Gets an item from the immutable set by property key.</summary>
    /// <param name="key">The key of the element to fetch.</param>
    /// <returns>The item with the given key.</returns>
    operator fun get(key: TKey): TValue

    /// <summary>
    /// Searches for an item with a matching property as the supplied key.</summary>
    /// <param name="key">The key.</param>
    /// <returns>
    /// The item, or null if not found.
    /// </returns>
    fun tryGet(key: TKey): TValue?
}
