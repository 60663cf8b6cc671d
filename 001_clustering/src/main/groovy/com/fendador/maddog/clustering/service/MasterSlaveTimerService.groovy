/*
 * Ties a MasterSlaveService to the Spring bean lifecycle: once properties are set it calls init,
 * then starts a timer that calls synchroniseLock every two seconds, and on destroy it calls
 * shutDown.
 */
package com.fendador.maddog.clustering.service

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.InitializingBean

@Slf4j
class MasterSlaveTimerService implements InitializingBean, DisposableBean {

    MasterSlaveService masterSlaveService
    Timer timer = new Timer()

    MasterSlaveTimerService(MasterSlaveService masterSlaveService) {
        this.masterSlaveService = masterSlaveService
    }

    @Override
    void afterPropertiesSet() throws Exception {
        // init runs before the timer is scheduled, so even the first synchroniseLock call sees an
        // initialised service.
        masterSlaveService.init()
        // first run after 2 seconds, then every 2 seconds
        timer.schedule(new SynchroniseNodesTimerTask(), 2000, 2000)
    }

    @Override
    void destroy() throws Exception {
        // stops the syncing first, so that the row shutDown frees is not claimed again
        timer.cancel()
        masterSlaveService.shutDown()
    }

    class SynchroniseNodesTimerTask extends TimerTask {
        @Override
        void run() {
            try {
                masterSlaveService.synchroniseLock()
            } catch( Exception e ) {
                // a failed sync, such as a database error, must not end the timer: the next run syncs again
                log.warn( 'synchroniseLock failed', e )
            }
        }
    }
}
