// Stand-in for the IBM JVM's com.ibm.jvm.Dump (a class of a JVM we do not have): writes a heap
// dump through the running JVM's own diagnostic bean, into java.io.tmpdir.
package com.ibm.jvm;

import java.io.File;
import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

public class Dump {
    public static void HeapDump() {
        try {
            File f = new File(System.getProperty("java.io.tmpdir"), "heapdump." + System.currentTimeMillis() + ".hprof");
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(f.getPath(), true);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
