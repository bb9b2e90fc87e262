/*
 * Stand-in for the host program's API: a descriptor read from a plugin.xml element. Outside
 * OSGi the implementation classes it names load through the descriptor's own class loader.
 */
package org.jkiss.dbeaver.model.impl;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.DBException;

public abstract class AbstractContextDescriptor {

    protected AbstractContextDescriptor(IConfigurationElement config) {
    }

    public static class ObjectType {
        private final AbstractContextDescriptor descriptor;
        private final String className;

        public ObjectType(AbstractContextDescriptor descriptor, String className) {
            this.descriptor = descriptor;
            this.className = className;
        }

        public <T> T createInstance(Class<T> type) throws DBException {
            try {
                Class<?> implClass = Class.forName(className, true, descriptor.getClass().getClassLoader());
                return type.cast(implClass.getConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new DBException("Can't create " + type.getSimpleName() + " '" + className + "'", e);
            }
        }
    }
}
