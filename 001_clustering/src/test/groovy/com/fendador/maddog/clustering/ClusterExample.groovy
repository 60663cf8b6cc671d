/*
 * Runs one node: prints every 2 seconds whether it is MASTER or SLAVE, until it is stopped, and
 * then closes the context so that a master frees the row.
 */
package com.fendador.maddog.clustering

import com.fendador.maddog.clustering.service.MasterSlaveService

import org.springframework.context.annotation.AnnotationConfigApplicationContext

class ClusterExample {

   static void main( String[] args ) {
      def context = new AnnotationConfigApplicationContext( ClusterNodeConfig )
      context.registerShutdownHook()
      MasterSlaveService service = context.getBean( MasterSlaveService )
      while( true ) {
         println "${service.masterNode ? 'MASTER' : 'SLAVE'} $service.nodeName [$service.nodeId]"
         sleep 2000
      }
   }
}
