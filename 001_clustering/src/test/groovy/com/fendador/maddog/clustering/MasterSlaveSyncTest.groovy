/*
 * Tests the master/slave election against a real cluster_sync table in the database that
 * ClusterNodeConfig names. Each test drops the table first. Nodes come either from full Spring
 * contexts, which sync on their own, or from bare MasterSlaveServiceImpl instances that sync only
 * when the test calls synchroniseLock. A separate Sql handle reads the row, or backdates it, to
 * check which node holds it.
 */
package com.fendador.maddog.clustering

import com.fendador.maddog.clustering.service.MasterSlaveService
import com.fendador.maddog.clustering.service.MasterSlaveServiceImpl

import groovy.sql.Sql

import java.sql.Timestamp

import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.core.env.MapPropertySource

class MasterSlaveSyncTest {

   static final String APP = 'test-app'

   Sql sql = new Sql( ClusterNodeConfig.dataSource() )

   @BeforeEach
   void dropTable() {
      // Each test starts from no table, so the tests rely on init() or a starting context to
      // create it again.
      sql.execute( 'DROP TABLE IF EXISTS cluster_sync' )
   }

   static AnnotationConfigApplicationContext start( Map settings ) {
      def context = new AnnotationConfigApplicationContext()
      // addFirst lets these settings win over any other source; an empty map leaves the defaults,
      // such as 'default-app'.
      context.environment.propertySources.addFirst( new MapPropertySource( 'test', settings ) )
      context.register( ClusterNodeConfig )
      context.refresh()
      context
   }

   /**
    * These nodes are not beans, so nothing syncs them except the test's own calls; tap runs init()
    * before the node is returned, and a null schema leaves the table name unqualified.
    */
   static List<MasterSlaveServiceImpl> nodes( int count, String app = APP, String schema = null ) {
      ( 1..count ).collect { new MasterSlaveServiceImpl( ClusterNodeConfig.dataSource(), schema, app ).tap { init() } }
   }

   def row( String app = APP ) {
      sql.firstRow( 'SELECT * FROM cluster_sync WHERE cluster_name = ?', [app] )
   }

   /**
    * Backdating last_updated stands for a master that has stopped refreshing its row.
    */
   void age( long millis ) {
      sql.executeUpdate( 'UPDATE cluster_sync SET last_updated = ? WHERE cluster_name = ?',
            [new Timestamp( System.currentTimeMillis() - millis ), APP] )
   }

   @Test
   void enabledContextBecomesMasterAndFreesTheRowOnClose() {
      def context = start( [:] )
      MasterSlaveService service = context.getBean( MasterSlaveService )
      assert service.tableName == 'cluster_sync' && service.appName == 'default-app'
      // Polling for up to 6 seconds allows for the context's first sync without a fixed wait.
      def deadline = System.currentTimeMillis() + 6000
      while( !service.masterNode && System.currentTimeMillis() < deadline ) {
         sleep 100
      }
      assert service.masterNode && row( 'default-app' ).node_id == service.nodeId

      context.close()
      assert row( 'default-app' ).node_id == null
      // Waiting after close checks that no leftover sync from the closed context claims the row
      // again.
      sleep 4500
      assert row( 'default-app' ).node_id == null
   }

   @Test
   void timerKeepsSyncingAfterAFailedSync() {
      def context = start( [:] )
      MasterSlaveService service = context.getBean( MasterSlaveService )
      sleep 3000
      assert service.masterNode
      // While the table is renamed the syncs fail; handing the row to 'other' afterwards shows the
      // node still syncs and steps down.
      sql.execute( 'RENAME TABLE cluster_sync TO cluster_sync_gone' )
      sleep 2500
      sql.execute( 'RENAME TABLE cluster_sync_gone TO cluster_sync' )
      sql.executeUpdate( 'UPDATE cluster_sync SET node_id = ?', ['other'] )
      sleep 2500
      assert !service.masterNode
      context.close()
   }

   @Test
   void firstNodeToSyncIsMasterAndRefreshesTheRow() {
      def nodes = nodes( 3 )
      nodes*.synchroniseLock()
      assert nodes*.masterNode == [true, false, false]
      assert row().node_id == nodes[0].nodeId && row().node_name == nodes[0].nodeName

      def before = row().last_updated
      // The pause gives the refresh a later timestamp to compare.
      sleep 50
      nodes[0].synchroniseLock()
      assert nodes[0].masterNode && row().last_updated > before
   }

   @Test
   void slaveTakesOnlyARowOlderThanTenSecondsAndTheOldMasterStepsDown() {
      def ( master, slave ) = nodes( 2 )
      [master, slave]*.synchroniseLock()

      // A row exactly 10 s old is not yet free, but one 11 s old is.
      age( 10_000 )
      slave.synchroniseLock()
      assert !slave.masterNode

      age( 11_000 )
      slave.synchroniseLock()
      assert slave.masterNode && row().node_id == slave.nodeId
      master.synchroniseLock()
      assert !master.masterNode && row().node_id == slave.nodeId
   }

   @Test
   void onlyTheMastersShutDownHandsTheRowOver() {
      def ( master, slave, other ) = nodes( 3 )
      [master, slave, other]*.synchroniseLock()

      // Only the master's shutDown clears node_id and last_updated, so 'other' can take the row at
      // once without waiting for it to age.
      slave.shutDown()
      assert row().node_id == master.nodeId
      master.shutDown()
      assert row().node_id == null && row().last_updated == null
      other.synchroniseLock()
      assert other.masterNode
   }

   @Test
   void settingsNameTheSchemaAndTheAppRow() {
      String schema = sql.firstRow( 'SELECT DATABASE() AS db' ).db
      def context = start( ['clustering.settings.appName': 'app-one', 'clustering.settings.schemaName': schema] )
      MasterSlaveService one = context.getBean( MasterSlaveService )
      def two = nodes( 1, 'app-two' )[0]
      assert one.tableName == "${schema}.cluster_sync" && two.tableName == 'cluster_sync'

      [one, two]*.synchroniseLock()
      assert one.masterNode && two.masterNode
      assert row( 'app-one' ).node_id == one.nodeId && row( 'app-two' ).node_id == two.nodeId
      context.close()
   }

   @Test
   void nodesSyncingTogetherOnAFreeRowElectOneMaster() {
      def contexts = [start( [:] ), start( [:] )]
      List<MasterSlaveService> services = contexts*.getBean( MasterSlaveService )
      List<Thread> syncs
      // holding the row lock lets both nodes read the free row before either can lock it
      sql.withTransaction {
         sql.firstRow( 'SELECT * FROM cluster_sync FOR UPDATE' )
         syncs = services.collect { service -> Thread.start { service.synchroniseLock() } }
         // The pause lets both threads reach the locked row before the commit releases it.
         sleep 300
      }
      syncs*.join()
      assert services.count { it.masterNode } == 1
      contexts*.close()
   }

   @Test
   void attemptToGetLockGivesWayWhenTheRowChangedSinceItWasRead() {
      def ( first, second ) = nodes( 2 )
      def seen = row()
      first.synchroniseLock()

      // seen was read while the row was free, so the lock attempt on that stale copy must fail and
      // leave first's claim.
      assert !second.attemptToGetLock( seen )
      assert row().node_id == first.nodeId
   }
}
