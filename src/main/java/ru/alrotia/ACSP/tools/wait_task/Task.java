package ru.alrotia.ACSP.tools.wait_task;

import android.os.AsyncTask;

/**
 * Класс обрабатывающий длительную задачу в фоновом потоке и позволяющий сделать
 * этот процесс более удобной и прозрачной для пользователя. (Проект ACSPProvider)
 *
 */
public class Task extends AsyncTask<Void, String, Integer> 
                       implements TaskUtility{

    // Текущее сообщение о прогрессе
    private String mProgressMessage;
 
    // Прогресс трекер для отслеживания текущего прогресса
    private IProgressTracker mProgressTracker;

    // Результат задачи (null, пока задача не завершена)
    private Integer mResult;
 
    /**
     * Инициализация
     *
     * @param  message    сообщение о том, чтоб будет продолжаться задача в фоновом режиме.
     */
    public Task(String message) {
    	// The start message is kept so a tracker attached later still gets it on
    	// setProgressTracker.
    	mProgressMessage = message;
    }
 
    /** setProgressTracker устанавливает прогресс трекер
     *
     * @param progressTracker прогресс трекер или null
     */
    public void setProgressTracker(IProgressTracker progressTracker) {

        mProgressTracker = progressTracker;
 
        // A null tracker only detaches; nothing is reported then.
        if(mProgressTracker != null) {
        	mProgressTracker.onProgress(mProgressMessage);

            // If the task already finished before the tracker was attached, the tracker is told at
            // once, so late attachment never misses completion.
            if(mResult != null) {
            	mProgressTracker.onComplete();
            }
        }
    }
    /**
     * onProgressUpdate обрабатывает изменения статуса. Это метод
     * AsyncTask и он должен быть переопределен. метод onProgressUpdate
     * запускается автоматически, если программист вызывает publishProgress.
	 * 
     * @param  message текущий статус задачи
     */
    @Override
    protected void onProgressUpdate(String... message) {

    	// Only the first published message is used; publishProgress is always called here with one
    	// string.
    	mProgressMessage = message[0];
 
        if(mProgressTracker != null) {

        	mProgressTracker.onProgress(mProgressMessage);
        }
    }

    /**
     * onPostExecute сохраняет результат задачи и сообщает прогресс трекеру
     * о завершении. Это метод AsyncTask, он вызывается после doInBackground.
     * @param Result текущий статус задачи
     */
    @Override
    protected void onPostExecute(Integer Result) {

        // Storing the result makes it non-null, which is how setProgressTracker detects a finished
        // task.
        mResult = Result;
 
        if(mProgressTracker != null) {
        	mProgressTracker.onComplete();
        }
        // The tracker is dropped after completion so it is notified once and not held by the task.
        mProgressTracker = null;
    }

    /**
     * doInBackground выполняется в асинхронном фоновом потоке:
     * публикует текущее сообщение о прогрессе и возвращает результат.
	 * 
     * @param  Params они будут переданы процессу для выполнения фоновой задачи.
     * @return успешный результат или ошибка
     */
    @Override
    protected Integer doInBackground(Void... Params) {

        // This runs on the background thread; the message reaches the tracker later through
        // onProgressUpdate on the UI thread.
        publishProgress(mProgressMessage);

        // The result is always -1; onPostExecute stores it and setProgressTracker treats any
        // non-null value as done.
        Integer Result = -1;

        return Result;
    }
 
    /**
     * onCancelled устанавливает null-ссылку на прогресс трекер
     */
    @Override
    protected void onCancelled() {
 
        // After cancel onPostExecute does not run, so onComplete is never sent; the tracker is
        // only released.
        mProgressTracker = null;
    }
}
