package com.welvelia.android.module.event;

import java.util.EventListener;

/**
 * onEvent arrives on a timer thread; the other callbacks arrive on run's thread.
 */
public interface ModuleEventListener extends EventListener {

    void onModuleStart(Module source);

    void onEvent(Module source, EventType eventType, Object... args);

    void onPreconditionFailed(Module source);

    void onModuleEnd(Module source);
}
