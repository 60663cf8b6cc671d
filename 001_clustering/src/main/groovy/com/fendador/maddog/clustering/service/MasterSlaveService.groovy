/*
 * Contract for a node that takes or checks cluster mastership for its app.
 */
package com.fendador.maddog.clustering.service

interface MasterSlaveService {

   boolean isMasterNode()
   String getNodeId()
   String getNodeName()

   void synchroniseLock()

   void init()
  void shutDown()

}
