// Stand-in for Google Play services' Task: ML Kit's decoder can't load here (see the ML Kit
// stand-in). The task is done when it is made, so each listener runs at once when it applies.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
  fun onSuccess(result: T)
}

fun interface OnFailureListener {
  fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<T> {
  fun onComplete(task: Task<T>)
}

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
  fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
    @Suppress("UNCHECKED_CAST")
    if (exception == null) listener.onSuccess(result as T)
    return this
  }

  fun addOnFailureListener(listener: OnFailureListener): Task<T> {
    exception?.let(listener::onFailure)
    return this
  }

  fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
    listener.onComplete(this)
    return this
  }

  companion object {
    fun <T> succeeded(result: T): Task<T> = Task(result, null)

    fun <T> failed(exception: Exception): Task<T> = Task(null, exception)
  }
}
