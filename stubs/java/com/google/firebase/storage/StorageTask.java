// Stand-in for Firebase Storage's StorageTask: a Task whose listeners run on the main looper.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public abstract class StorageTask<ResultT> extends Task<ResultT> {
}
