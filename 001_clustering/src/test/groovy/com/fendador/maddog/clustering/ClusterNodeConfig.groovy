/*
 * A node's Spring configuration for the tests and the example: the clustering beans over the
 * MariaDB named by the settings db.url, db.user and db.password (system properties, or DB_URL,
 * DB_USER and DB_PASSWORD in the environment), which default to the local maddog database.
 */
package com.fendador.maddog.clustering

import com.fendador.maddog.clustering.service.EnableMasterSlaveSync

import javax.sql.DataSource

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jdbc.datasource.DriverManagerDataSource

@Configuration
@EnableMasterSlaveSync
class ClusterNodeConfig {

   static String setting( String name, String fallback ) {
      System.getProperty( name ) ?: System.getenv( name.toUpperCase().replace( '.', '_' ) ) ?: fallback
   }

   @Bean
   static DataSource dataSource() {
      new DriverManagerDataSource( setting( 'db.url', 'jdbc:mariadb://localhost:3306/maddog' ),
            setting( 'db.user', 'maddog' ), setting( 'db.password', 'maddog' ) )
   }
}
