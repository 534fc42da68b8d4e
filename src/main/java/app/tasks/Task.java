/*
 * Abstract task type handed to listeners; TaskImpl supplies the completion state.
 */
package app.tasks;

public abstract class Task<TResult> {
}
