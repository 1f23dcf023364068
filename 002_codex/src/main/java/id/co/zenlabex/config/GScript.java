package id.co.zenlabex.config;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

/**
 * A Groovy script compiled once and run many times with its binding.
 */
public class GScript {

    private final Script script;

    public GScript(String text) {
        script = new GroovyShell(GScript.class.getClassLoader()).parse(text);
        script.setBinding(new Binding());
    }

    public Binding getBinding() {
        return script.getBinding();
    }

    public Object run() {
        return script.run();
    }
}
