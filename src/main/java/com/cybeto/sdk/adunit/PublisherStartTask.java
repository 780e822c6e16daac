/*
 * Runnable that AdUnitManager.init posts to the main thread to start the default publisher,
 * logging cancel, finish and error under the manager's tag. The enabled result is only logged
 * here; queued loads are released by the enable listener that init sets on the publisher.
 */
package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.DefaultPublisher;

/**
 * Starts the default publisher from the ad unit manager
 */
class PublisherStartTask implements Runnable {

    /**
     * Held only for its log tag.
     */
    final AdUnitManager manager;
    
    PublisherStartTask(AdUnitManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        DefaultPublisher.getInstance().start(new TaskFeedback<Boolean>() {
        
            @Override
            public void onStart() {
            }
        
            @Override
            public void onCancel() {
                Logger.debug(manager.logTag, "Canceled initialize publisher from ad unit manager");
            }
        
            @Override
            public void onResults(Boolean result) {
            }
        
            @Override
            public void onFinish(Boolean result) {
                Logger.debug(manager.logTag, "Initialized publisher from ad unit manager, enabled {0}", result);
            }
        
            @Override
            public void onError(Exception e) {
                Logger.debug(manager.logTag, e, "Failed to initialize publisher from ad unit manager");
            }
        });
    }
    
}
