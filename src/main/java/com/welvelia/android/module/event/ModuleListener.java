package com.welvelia.android.module.event;

import java.util.EventListener;

/**
 * Cette interface est le listener de l'event de fin de chargement d'un module interne
 */
public interface ModuleListener extends EventListener {

    /**
     * This method is called when the Manager is ready.
     */
    void onReady();

    /**
     * This method is called as each module runs, with the overall progress.
     *
     * @param percent : progress in percent
     * @param id      : Module id (identifies the module being run)
     * @param label   : the module's label
     */
    void onModuleProgress(int percent, Module.ModuleId id, String label);

    /**
     * This method is called when the network state changed.
     *
     * @param hasInternet : has internet flag
     */
    void onConnectionChanged(boolean hasInternet);

}
