/**
 * Told by TaskRunner how its task went: onCancel before the work starts, then onSuccess or
 * onError.
 */
interface AdCallback {
    void onSuccess();

    void onCancel();

    /**
     * Gets the exception that ended the task, in place of onSuccess.
     */
    void onError(Exception e);
}
