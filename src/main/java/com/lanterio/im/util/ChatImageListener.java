package com.lanterio.im.util;

/**
 * Told when a thumbnail that IMUtility made on a worker thread is ready, so the chat list can
 * redraw. Called from that worker thread.
 */
public interface ChatImageListener {
    void onChatImageLoad();
}
