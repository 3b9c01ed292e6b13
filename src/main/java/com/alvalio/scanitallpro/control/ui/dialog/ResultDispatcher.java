/*
 * Keeps the last int result set for each int id, and passes each result given to
 * setResultAndNotify, with an optional Bundle, to every registered listener whose getId matches
 * that id.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultDispatcher {

    public interface ResultListener {
        public int getId();

        public void onResult(int result, Bundle data);
    }

    ArrayList<ResultListener> listeners = new ArrayList<>();

    HashMap<Integer, Integer> results = new HashMap<>();

    public int getResult(int id) {
        // An id with no stored result gives null, and unboxing that null throws
        // NullPointerException.
        return results.get(id);
    }

    public void setResult(int id, int result) {
        results.put(id, result);
    }

    public void setResultAndNotify(int id, int result, Bundle data) {
        results.put(id, result); // store result

        // Loops over a copy so that a listener may add or remove listeners inside onResult.
        for (ResultListener listener: new ArrayList<>(listeners)) {
            if (listener != null && listener.getId() == id) {
                listener.onResult(result, data);
            }
        }
    }

    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ResultListener listener) {
        listeners.remove(listener);
    }
}
