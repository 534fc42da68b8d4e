/*
 * Callback that is run with the task once the task has completed.
 */
package app.tasks;

interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
