package me.ew.rdns.lib.rdns;

/**
 * implemented by the app, set with RdnsConfig.setRdnsListener
 */
public interface RdnsListener {

    /** one lookup answered, when metric is on */
    void onEvent(RdnsEvent event);

    /** a new rdm is loaded */
    void onRdmUpdate();
}
