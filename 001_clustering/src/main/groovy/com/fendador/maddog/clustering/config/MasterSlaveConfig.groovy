/*
 * Wires the clustering beans: a JDBC transaction manager over the injected DataSource, and a
 * MasterSlaveServiceImpl built from that DataSource, joined to the manager's transactions, and the
 * clustering.settings properties. That service instance is also passed to MasterSlaveTimerService.
 */
package com.fendador.maddog.clustering.config

import com.fendador.maddog.clustering.service.MasterSlaveService
import com.fendador.maddog.clustering.service.MasterSlaveServiceImpl
import com.fendador.maddog.clustering.service.MasterSlaveTimerService

import javax.sql.DataSource

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.EnableTransactionManagement

@Configuration
@EnableTransactionManagement
class MasterSlaveConfig {

   @Value( '${clustering.settings.appName:default-app}' ) String appName
   /**
    * If the property is absent, the SpEL default yields null, so the service uses an unqualified
    * table name.
    */
   @Value( '${clustering.settings.schemaName:#{NULL}}' ) String schemaName

   @Autowired
   DataSource dataSource

   @Bean
   @Qualifier('masterSlaveTxnManager')
   PlatformTransactionManager masterSlaveTxnManager() {
      new DataSourceTransactionManager( dataSource )
   }

   @Bean
   MasterSlaveService masterSlaveService(){
     new MasterSlaveServiceImpl( new TransactionAwareDataSourceProxy( dataSource ), schemaName, appName )
   }

   @Bean
   MasterSlaveTimerService masterSlaveTimerService(){
      // In a @Configuration class this call returns the container's singleton service, not a
      // second instance.
      new MasterSlaveTimerService( masterSlaveService() )
   }

}
