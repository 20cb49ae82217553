/*
 * A serializable record whose name is non-null at construction but may later be set to null.
 */
package com.example.chamtn2025cs.model

class KeyCode(var id: String, var keyId: String, name: String) : java.io.Serializable {
    var name: String? = name
}
