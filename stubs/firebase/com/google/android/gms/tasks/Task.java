// Stand-in for Google Play services' Task, as the Firebase Cloud Messaging stand-in returns it:
// already complete, so a listener runs at once.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
