package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseReference: a path into the JSON file that FirebaseDatabase reads.
 */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path);
    }
}
