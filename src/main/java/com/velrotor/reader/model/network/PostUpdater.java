package com.velrotor.reader.model.network;

/**
 * Called once a view has laid out or moved its children, to fill them with content.
 */
public interface PostUpdater {

    void postUpdate();
}
