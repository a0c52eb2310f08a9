package com.pos.pospayinterface;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Replacement of the core's global access point to its bean container: a bean that keeps the
 * application context and looks beans up by name.
 */
@Component
public class CorePosPayClientProxy implements ApplicationContextAware {

    private static CorePosPayClientProxy instance;

    private ApplicationContext applicationContext;

    public static CorePosPayClientProxy getInstance() {
        return instance;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        instance = this;
    }

    public Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
