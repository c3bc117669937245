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
     * This method is called when an error is raised in a module.
     *
     * @param error   : error code
     * @param id      : Module id (identifies the module which raised the error)
     * @param message : some details about the error
     */
    void notifyModuleError(int error, Module.ModuleId id, String message);

    /**
     * This method is called when the network state changed.
     *
     * @param hasInternet : has internet flag
     */
    void onConnectionChanged(boolean hasInternet);

}
