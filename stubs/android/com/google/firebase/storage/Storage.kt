// Stand-in for Firebase Storage, which no registry here serves: a reference's bytes are the file
// of that path in the folder named by the Java system property firebase.storage.dir.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.File
import java.io.IOException

class FirebaseStorage {
    fun getReference(path: String) = StorageReference(path)

    companion object {
        @JvmStatic
        fun getInstance(bucketUrl: String) = FirebaseStorage()
    }
}

class StorageReference(private val path: String) {
    /**
     * Fails when the folder is not set, the object is missing or it is larger than maxSize.
     */
    fun getBytes(maxSize: Long): Task<ByteArray> = try {
        val file = File(System.getProperty("firebase.storage.dir") ?: throw IOException("firebase.storage.dir is not set"), path)
        if (file.length() > maxSize) throw IOException("$path is larger than $maxSize bytes")
        Tasks.forResult(file.readBytes())
    } catch (e: IOException) {
        Tasks.forException(e)
    }
}
