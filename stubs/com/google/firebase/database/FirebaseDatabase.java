package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client (not served here): the data is the JSON
 * file named by the system property firebase.database, stubs/database.json by default.
 */
public class FirebaseDatabase {

    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
