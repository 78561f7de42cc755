// Stand-in for the host's API: host components by name, from the stand-in host's Spring context.
package com.atlassian.spring.container;

import org.springframework.beans.factory.BeanFactory;

public class ContainerManager {
    private static BeanFactory beanFactory;

    public static void setBeanFactory(BeanFactory factory) {
        beanFactory = factory;
    }

    public static Object getComponent(String name) {
        return beanFactory.getBean(name);
    }
}
