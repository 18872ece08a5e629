package co.callavan.xbans.core;

/** A part of the plug-in that is switched on after setup and off before a reload or shutdown. */
public interface Module {

    /** Starts the module: registers its listeners, services or tasks. */
    void enable();

    /** Undoes {@link #enable()}. */
    void disable();
}
