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
        return new StorageReference(url);
    }
}
