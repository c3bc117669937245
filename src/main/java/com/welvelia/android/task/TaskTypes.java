package com.welvelia.android.task;

/**
 * Task contracts that TaskScheduler runs and reports on.
 */
public interface TaskTypes {
	
	/**
	 * Les handlers de pogression informe l'executeur de progres des traitements
	 *
	 * @param <T> Le type representant le progres peut etre simplement un entier
	 */
	public interface ProgressListener<T> {
		void onProgress (T... progress) throws Exception ;
	}
	
	public interface Progressive<T>  {
		/**
		 * The scheduler sets the listener back to null once the task has ended.
		 */
		public void setProgressListener(ProgressListener<T> listener) ;
	}
	/**
	 *
	 * Pendant de AsyncTask mais en version allegee
	 *
	 * @see android.os.AsyncTask
	 * @param <ParameterType> Le parametre d'entree
	 * @param <Progress> le type de valeur de progres a encoder.
	 */
	public interface ParamTask<ParameterType, Progress> extends Progressive<Progress>, ProgressListener<Progress>, Lifecycle, ErrorCallback {
		/**
		 * Runs on a worker thread. Returning true leads to onFinish and false to onError(null),
		 * both on the scheduler's handler thread.
		 */
		public boolean execute( ParameterType... token) throws Exception ;
	}
	
	/**
	 *
	 * Une version "allegee" de "Callable" qui facilite l'encapsulation d'un morceau de traitement long
	 */
	public interface Work extends Progressive<Integer>, Lifecycle, ErrorCallback {
		/**
		 * Same outcome rules as ParamTask.execute: true means done, false means failed, and a
		 * thrown exception reaches onError with that exception.
		 */
		public boolean call( ) throws Exception ;
	}

	public interface Lifecycle {
		public void onStart();
		public void onStop();
	}
	
	public interface ErrorCallback {
		/**
		 * Callbacks des erreurs s'etant produites lors de l'execution
		 * 
		 * Une exception peut ne pas etre fournie
		 * 
		 * @param e Optionnel
		 */
		public void onError(Throwable e);
		
		/**
		 * A l'arret d'execution de la tache
		 */
		public void onFinish();
	}
}
