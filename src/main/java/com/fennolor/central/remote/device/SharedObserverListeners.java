package com.fennolor.central.remote.device;

import com.fennolor.central.remote.ListenersChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * Listeners that share one observer of the device control: the observer is attached while at
 * least one listener is registered.
 */
public class SharedObserverListeners<T> {
    private static final String TAG = "SharedObserverListeners";

    private final Observable mObservable;
    private final Observer mObserver;
    private final HashSet<T> mListeners = new HashSet<T>();

    public SharedObserverListeners(Observable observable, Observer observer) {
        mObservable = observable;
        mObserver = observer;
    }

    public void addListener(T listener) {
        if (mListeners.add(listener) && mListeners.size() == 1) {
            mObservable.addObserver(mObserver);
        }
    }

    public void removeListener(T listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            mObservable.deleteObserver(mObserver);
        }
    }

    /** A copy, so that a listener may remove itself while it is notified. */
    public ArrayList<T> get() {
        return new ArrayList<T>(mListeners);
    }

    public void cleanupListeners() {
        ListenersChecker.check(TAG, mListeners);
        mListeners.clear();
        mObservable.deleteObserver(mObserver);
    }
}
