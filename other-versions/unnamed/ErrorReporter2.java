/*
 * Delivers a BackgroundTask's outcome, with cancellation checked before an error and an error
 * before a result.
 */
package unnamed;

class ErrorReporter2 implements Runnable {
	private final Exception error;
	private final Object result;
	private final BackgroundTask task;

	ErrorReporter2(BackgroundTask task, Exception error, Object result) {
		this.task = task;
		this.error = error;
		this.result = result;
	}

	public void run() {
		// Flag 0 marks cancellation. The task's displayable is restored only while the screen
		// shown is still the one from getSuccessCallback, so a user who already moved elsewhere
		// stays there.
		if (BackgroundTask.getFlags(task)[0]) {
			DiagLog.log("task", "cancelled " + BackgroundTask.getName(task));
			if (BackgroundTask.getDisplayable(task) != null && MainApp.displayOf(BackgroundTask.getNavigator(task)).getCurrent() == BackgroundTask.getSuccessCallback(task)) {
				BackgroundTask.getNavigator(task).setScreen(BackgroundTask.getDisplayable(task));
			}
		} else if (error != null) {
			// Without the getResultCallback listener, the error appears in a generic dialog that
			// returns to the task's displayable.
			if (BackgroundTask.getResultCallback(task) != null) {
				BackgroundTask.getResultCallback(task).onError(error);
			} else {
				BackgroundTask.getNavigator(task).showError("Ошибка", BackgroundTask.getNavigator(task).describeError(error), BackgroundTask.getDisplayable(task));
			}
		} else {
			BackgroundTask.getErrorCallback(task).onResult(result);
		}
	}
}
