package com.welvelia.android.task;

import com.welvelia.android.task.TaskTypes.Work;

public interface TaskSchedulerApi {
	
	/**
	 * Active l'execution du pool de worker 
	 */
	public void start();
	
	/**
	 * Switching group discards queued repeating tasks of the previous group.
	 */
	public void setGroup(int group);

	/**
	 * Schedule une tache non repetitive au prochain passage 
	 *
	 * @param r Le callback du traitement
	 * @param token Un jeton indiquant l'objet auquel se rapporte la tache (ownership)
	 * @param priority La priorite de la tache
	 */
	public void schedule( Work r , int token, int priority);
	
    /**
     * Planifie une tache apres un delai, eventuellement repetee
     */
	public void scheduleDelayed(Work args, long delay, boolean repetitive);
	
	/**
	 * Planifie une tache repetitive 
	 *
	 * @param r Le callback du traitement
	 * @param token Un jeton indiquant l'objet auquel se rapporte la tache (ownership)
	 * @param priority La priorite de la tache
	 */
	public void scheduleRepeating( Work r , int token, int priority);
	
	/** 
	 * Vide la liste d'execution, les taches au depart en execution continue jusqu'au bout 
	 */
	public void clearQueue() ;
	
}
