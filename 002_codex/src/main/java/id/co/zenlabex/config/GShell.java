/*
 * Evaluates Groovy text against one Binding, creating the GroovyShell lazily on first use; clear()
 * drops the shell and its cached classes, and the next evaluate builds a fresh shell on the same
 * binding.
 */
package id.co.zenlabex.config;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/**
 * Runs Groovy text with a binding.
 */
public class GShell {

    private final Binding binding;
    private GroovyShell shell;

    public GShell(Binding binding) {
        this.binding = binding;
    }

    public Object evaluate(String text) {
        if (shell == null) {
            shell = new GroovyShell(GShell.class.getClassLoader(), binding);
        }
        return shell.evaluate(text);
    }

    /** Drops the classes this shell compiled. */
    public void clear() {
        if (shell != null) {
            shell.getClassLoader().clearCache();
            shell = null;
        }
    }
}
