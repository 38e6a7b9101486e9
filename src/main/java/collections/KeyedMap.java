package collections;

import androidx.collection.LongSparseArray;

/** Values keyed by a long id (a thread id). */
public class KeyedMap<V> extends LongSparseArray<V> {
}
