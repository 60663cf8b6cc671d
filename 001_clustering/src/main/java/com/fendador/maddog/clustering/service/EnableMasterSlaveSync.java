package com.fendador.maddog.clustering.service;

import com.fendador.maddog.clustering.config.MasterSlaveConfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Enables the syncing components of the auto-clustering/master-slave service
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({MasterSlaveConfig.class})
public @interface EnableMasterSlaveSync {
}
