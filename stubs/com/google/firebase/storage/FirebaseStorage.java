package com.google.firebase.storage;

/**
 * Stand-in for the Firebase Storage client (not served here): a reference reads a URL with a
 * scheme, or else a file path.
 */
public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReferenceFromUrl(String url) {
        // As the real client does, a missing location is rejected at once.
        if (url == null || url.isEmpty()) throw new IllegalArgumentException("no location given");
        return new StorageReference(url);
    }
}
