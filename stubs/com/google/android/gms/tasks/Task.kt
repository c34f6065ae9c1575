// Stand-in for Play services Tasks (com.google.android.gms:play-services-tasks), which no
// registry here serves: only the members this app calls. A task here is already complete when
// it is returned; listeners run on the executor they are given.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

class Task<TResult> private constructor(
    private val result: TResult?,
    private val exception: Exception?,
) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<TResult>): Task<TResult> {
        if (exception == null) {
            @Suppress("UNCHECKED_CAST")
            executor.execute { listener.onSuccess(result as TResult) }
        }
        return this
    }

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TResult> {
        exception?.let { failure -> executor.execute { listener.onFailure(failure) } }
        return this
    }

    companion object {
        fun <TResult> forResult(result: TResult): Task<TResult> = Task(result, null)
        fun <TResult> forException(exception: Exception): Task<TResult> = Task(null, exception)
    }
}
