package ir.solvezo.share4.infrastructure;

public interface OnTaskCompleted {
 	/**
 	 * Callback method to be invoked when an asynchronous task is completely done
 	 * 
 	 */
	void onTaskCompleted();

}
