/*
 * Elects one master node per application, using a single row in cluster_sync keyed by the app
 * name. init must run first: it creates the table and inserts that row. synchroniseLock is then
 * called repeatedly. A non-master claims the row when it has no owner or its timestamp is more
 * than 10 seconds old. A master rewrites the row to refresh its timestamp, and steps down if it
 * cannot. The hasLock flag records the outcome for isMasterNode. shutDown clears the row if this
 * node is master, then closes the connection wrapper.
 */
package com.fendador.maddog.clustering.service

import groovy.sql.Sql
import groovy.util.logging.Slf4j

import java.net.InetAddress
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import javax.sql.DataSource

import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional

@Slf4j
class MasterSlaveServiceImpl implements MasterSlaveService {

   /**
    * Shared flag: synchroniseLock writes it and isMasterNode reads it.
    */
   AtomicBoolean hasLock = new AtomicBoolean( false )

   Sql groovySql
   String uniqueNodeId
   String nodeName
   String appName

   String tableName

   String GET_RECORD_SQL
   String GET_AND_LOCK_RECORD_SQL
   String UPDATE_LOCK_SQL

   /**
    * Constructor
    * @param dataSource
    * @param schema - Schema where the table will be created. If this is not provided then the table will be created on the dataSource's default schema
    * @param appName - name of this application. The cluster_name in the cluster_sync table will be uniquely identified by this
    */
   MasterSlaveServiceImpl( DataSource dataSource, String schema, String appName ) {
      groovySql = new Sql( dataSource )
      // A fresh UUID per instance keeps nodes distinct even on the same host, since nodeName is
      // only the hostname.
      uniqueNodeId = UUID.randomUUID().toString()
      nodeName = InetAddress.getLocalHost().getHostName()
      this.appName = appName

      // For example, schema 'ops' gives 'ops.cluster_sync'.
      tableName = schema ? schema + '.cluster_sync' : 'cluster_sync'

      // These are assigned to String fields, so tableName and appName are fixed into the SQL text
      // here.
      GET_RECORD_SQL = """
                           SELECT * FROM $tableName WHERE cluster_name  = '$appName'
                          """

      GET_AND_LOCK_RECORD_SQL = """
                                   SELECT * FROM $tableName WHERE cluster_name  = '$appName' FOR UPDATE
                                   """

      // The named parameters are bound from the map passed in updateClusterRecord and
      // resetClusterRecord.
      UPDATE_LOCK_SQL = """
                              UPDATE ${tableName}
                                 SET node_id = :uniqueNodeId, node_name = :nodeName, last_updated = :now 
                              WHERE
                                 cluster_name = '$appName'
                              """
   }

   @Override
   boolean isMasterNode() {
      hasLock.get()
   }

   @Override
   String getNodeId() {
      uniqueNodeId
   }

   @Override
   String getNodeName() {
      nodeName
   }

   @Transactional( readOnly = false, value = 'masterSlaveTxnManager', propagation = Propagation.REQUIRES_NEW )
   void init() {
      // MySQL-style DDL. IF NOT EXISTS lets every node run init on startup.
      String CREATE_TABLE = """
                                        CREATE TABLE IF NOT EXISTS $tableName (
                                             cluster_name varchar(255) NOT NULL,
                                             node_id varchar(255) DEFAULT NULL,
                                             node_name varchar(255) DEFAULT NULL,
                                             last_updated datetime(3) DEFAULT NULL,
                                           PRIMARY KEY (`cluster_name`)
                                        ) ENGINE=InnoDB DEFAULT CHARSET=utf8
                                     """


      // cluster_name is the primary key, so once the row exists INSERT IGNORE leaves it untouched.
      String INSERT_APP_NAME = """
                                        INSERT IGNORE INTO $tableName (cluster_name) VALUES ('$appName') 
                                        """

      groovySql.execute( CREATE_TABLE )
      groovySql.execute( INSERT_APP_NAME )

   }

   @Transactional( readOnly = false, value = 'masterSlaveTxnManager', propagation = Propagation.REQUIRES_NEW )
   void shutDown() {
      // groovySql is null only if construction did not complete.
      if( groovySql ) {
         try {
            // The row is cleared only when this node is master, so a slave never wipes the
            // master's ownership.
            if( hasLock.get() ) {
               resetClusterRecord()
            }
         } catch( Throwable e ) {
            // Closes even when the reset fails, then rethrows the original error.
            try {
               groovySql.close()
            } catch( Exception ex ) {
               // No need to care
            }
            throw e
         }
         try {
            groovySql.close()
         } catch( Exception e ) {
            // normal treatment. No need to care
         }
      }
   }

   /**
    * Queries the DB for the current lock record.
    * If it is a new lock or if the existing timestamp was more than 10s ago, attempt to update the lock
    * If this node previously held the lock, but the lock record has missing or different nodeId, reset the hasLock boolean
    * On success, set hasLock as true
    * This should be done inside a transaction
    */
   @Transactional( readOnly = false, value = 'masterSlaveTxnManager', propagation = Propagation.REQUIRES_NEW )
   void synchroniseLock() {
      def lockRecord = getClusterRecord()

      if( !hasLock.get() ) {
         // Not yet Master
         // If there is no such lock record, or the record has stale timestamp (>10s),
         // then proceed to attempt to update the lock
         // Otherwise, cool down.
         def lastUpdated = lockRecord.get( 'last_updated' ) ? ( lockRecord.get( 'last_updated' ) as Date ).toInstant().atZone( ZoneId.systemDefault() ).toLocalDateTime() : null
         // An empty row is claimed at once. Otherwise age must exceed 10 seconds: a timestamp of
         // 12:00:00 is claimable at 12:00:11 (11 seconds) but not at 12:00:10 (10 seconds).
         if( ( !lockRecord.node_id || !lastUpdated ) || ChronoUnit.SECONDS.between( lastUpdated, LocalDateTime.now() ) > 10 ) {
            //getClusterRecord( true ) acquires a row lock, ensuring the integrity.
            if( attemptToGetLock( lockRecord ) ) {
               hasLock.set( true )
               log.info( "GetLock successful. $nodeName [$uniqueNodeId] is promoted to MASTER for $appName cluster" )
            } else {
               // remain as slave
               log.info( "GetLock fail. $nodeName [$uniqueNodeId] remains as SLAVE for $appName cluster" )
            }
         }
      } else {
         // Supposed to have lock. Verify if you do. if none, or nodeId is different, remove lock
         if( lockRecord.node_id != uniqueNodeId || !attemptToGetLock( lockRecord ) ) {
            hasLock.set( false )
            log.warn( "$nodeName [$uniqueNodeId] was removed as MASTER for $appName cluster. Now operating as SLAVE." )
         }
      }
   }

   /**
    * Returns true only if the row was rewritten with this node's id and the current time.
    */
   private boolean attemptToGetLock( lastKnownRecord ) {
      boolean response = false
      try {
         //for optimistic lock implementation
         def currentRecord = getClusterRecord( true )
         // last_updated differs between the earlier unlocked read and this locked read, so another
         // node wrote in between and this attempt gives way.
         if( lastKnownRecord.last_updated != currentRecord.last_updated ) {
            response = false
         } else {
            updateClusterRecord()
            response = true
         }
      } catch( Exception e ) {
         response = false
      }
      response
   }

   private def getClusterRecord( boolean needLock = false ) {
      if( needLock ) {
         groovySql.firstRow( GET_AND_LOCK_RECORD_SQL )
      } else {
         groovySql.firstRow( GET_RECORD_SQL )
      }
   }

   private def updateClusterRecord() {
      // Groovy collects the named arguments into a Map passed before the SQL string. The new
      // Date() becomes the heartbeat that other nodes age-check.
      groovySql.executeUpdate( uniqueNodeId: uniqueNodeId, nodeName: nodeName, now: new Date(), UPDATE_LOCK_SQL )
   }

   private def resetClusterRecord() {
      // Nulling node_id and last_updated lets another node claim the row on its next sync without
      // waiting out the 10 seconds.
      groovySql.executeUpdate( uniqueNodeId: null, nodeName: null, now: null, UPDATE_LOCK_SQL )
   }

}
