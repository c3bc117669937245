package com.welvelia.android.task;

/**
 * Named task base; onError and onFinish do nothing unless overridden.
 */
public abstract class TaskBase {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TaskBase.class);
	
	protected final String name;

	public TaskBase(String name) {
		super();
		this.name = name;
	}

	/**
	 * Callbacks des erreurs s'etant produites lors de l'execution
	 */
	public void onError(Throwable e) {}
	
	/**
	 * A l'arret d'execution de la tache
	 */
	public void onFinish() {}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	
}
