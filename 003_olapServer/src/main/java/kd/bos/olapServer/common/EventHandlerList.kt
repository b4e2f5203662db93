/*
 * Thread-safe multicast event: += and -= register and unregister handlers, and invoke calls each
 * handler in registration order with the sender and arguments. Lists are never mutated; each
 * change builds a new list and installs it by compare-and-set, retrying when another thread got
 * there first.
 */
package kd.bos.olapServer.common

import java.util.concurrent.atomic.AtomicReference

typealias Consumer2<T1, T2> = Function2<T1, T2, Unit>;

class EventHandlerList<TSender, TEventArgs> {

    private val _eventHandlers: AtomicReference<List<Consumer2<TSender, TEventArgs>>?> = AtomicReference();

    operator fun plusAssign(observer: Consumer2<TSender, TEventArgs>) {
        var oldList: List<Consumer2<TSender, TEventArgs>>?;
        var newList: List<Consumer2<TSender, TEventArgs>>;
        do {
            //首先读取当前事件监听器列表
            oldList = _eventHandlers.get();
            if (oldList == null) {
                newList = listOf(observer);
            } else {
                newList = oldList + observer;
            }
        } while (!_eventHandlers.compareAndSet(oldList, newList));
    }

    operator fun minusAssign(observer: Consumer2<TSender, TEventArgs>) {
        var oldList: List<Consumer2<TSender, TEventArgs>>?;
        var newList: List<Consumer2<TSender, TEventArgs>>?;
        do {
            oldList = _eventHandlers.get();
            if (oldList == null) {
                newList = null;
            } else {
                // Removes only the first matching handler; removing the last one leaves an empty
                // list, not null.
                newList = oldList - observer;
            }
        } while (!_eventHandlers.compareAndSet(oldList, newList));
    }

    operator fun invoke(sender: TSender, args: TEventArgs) {
        // Reads one snapshot, so changes made during this loop apply from the next invoke.
        val currentList = _eventHandlers.get();
        if (currentList !== null && currentList.isNotEmpty()) {
            //逐个监听者调用,此处不需要监听器线程安全。
            for (handler in currentList) {
                handler(sender, args);
            }
        }
    }
}
