/*
 * Runs Liquibase work with the plug-in's class loader as Liquibase's scope class loader and as the
 * thread's context class loader (restored afterwards), so Liquibase finds the services and
 * extension types that the plug-in ships, such as the licence service and the serializers.
 */
package com.renritor.ee.scmp.impl.liquibase;

import com.renritor.ee.scmp.model.CMPException;
import com.renritor.ee.scmp.model.CMPResult;

import java.io.IOException;
import java.util.Map;

import liquibase.Scope;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class LBExtensionRuntime {

    /**
     * Liquibase work that gives a value.
     */
    public interface Action<T> {
        T run() throws CMPException;
    }

    public static CMPResult run(DBRProgressMonitor monitor, Action<CMPResult> action) throws CMPException {
        try {
            return runReport(monitor, action);
        } catch (IOException e) {
            throw new CMPException("Liquibase run failed", e);
        }
    }

    /**
     * The action's IOException, CMPException or runtime exception reaches the caller unchanged;
     * any other checked one is wrapped in a CMPException.
     */
    public static <T> T runReport(DBRProgressMonitor monitor, Action<T> action) throws IOException, CMPException {
        ClassLoader pluginClassLoader = LBExtensionRuntime.class.getClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader contextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(pluginClassLoader);
        try {
            return Scope.child(
                Map.<String, Object>of(Scope.Attr.classLoader.name(), pluginClassLoader),
                (Scope.ScopedRunnerWithReturn<T>) action::run);
        } catch (IOException | CMPException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CMPException("Liquibase run failed", e);
        } finally {
            thread.setContextClassLoader(contextClassLoader);
        }
    }
}
