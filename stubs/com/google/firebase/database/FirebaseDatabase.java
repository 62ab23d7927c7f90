// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): the
// whole tree is kept as JSON in database.json in the local Firebase folder (see FirebaseApp).
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }
}
