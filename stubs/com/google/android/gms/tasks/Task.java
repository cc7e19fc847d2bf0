// Stand-in for Google Play services' com.google.android.gms.tasks.Task: an already finished, successful task.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs inline on the caller's thread; Play services posts the listener to the main thread
        // instead.
        listener.onComplete(this);
        return this;
    }
}
