package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's FileDownloadTask: the outcome reaches the listeners on the main looper,
 * after the work that added them.
 */
public class FileDownloadTask {

    public static class TaskSnapshot {
    }

    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    FileDownloadTask(final Exception failure) {
        // Unlike Firebase, where a listener added after completion still fires, this stub never
        // calls a listener added after this post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    for (OnSuccessListener<? super TaskSnapshot> l : successListeners) l.onSuccess(new TaskSnapshot());
                } else {
                    for (OnFailureListener l : failureListeners) l.onFailure(failure);
                }
            }
        });
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }
}
