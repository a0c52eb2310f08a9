/*
 * Keeps a list of listeners and broadcasts an int state to them. register, deregister and the
 * snapshot in notifyListener share one lock, while the callbacks run outside it on a copy. A
 * listener can therefore register or deregister during a notification without a
 * ConcurrentModificationException, and the change takes effect from the next notification.
 */
package com.obvoza.pospay.client.telium.state.impl;

import com.obvoza.pospay.client.telium.state.StateObserver;
import com.obvoza.pospay.client.telium.state.StateObserverListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Service;

@Service
public class StateObserverImpl<T extends StateObserverListener> implements StateObserver<T> {

    /**
     * Duplicates are kept, so a listener registered twice is notified twice, and each deregister
     * removes one entry.
     */
    private final List<T> listeners = new ArrayList<T>();

    private Lock lock = new ReentrantLock();

    @Override
    public void register(T listener) {
        try {
            lock.lock();
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void deregister(T listener) {
        try {
            lock.lock();
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void notifyListener(int state) {
       ArrayList<T> tempListeners;
        try {
            lock.lock();
            tempListeners = new ArrayList<T>(listeners); //call tempListeners clone to avoid ConcurrentModificationException.
        } finally {
            lock.unlock();
        }
        if (tempListeners != null) {
            for (T listener : tempListeners) {
                listener.receiveNotification(state);
            }
        }
    }
}
