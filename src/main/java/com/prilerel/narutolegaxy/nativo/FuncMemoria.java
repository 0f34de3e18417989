/*
 * Samples this process's memory on a background daemon thread every 30 s and caches the results in
 * static volatile fields. call starts that thread on first use and then formats whatever the last
 * sample left, so it never waits on Debug.getMemoryInfo. Until the first sample completes it
 * returns an empty string. "ha" tells how many seconds old the reading is.
 */
package com.prilerel.narutolegaxy.nativo;

import android.os.Build;
import android.os.Debug;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Memória do processo via Debug.MemoryInfo, por categoria. Métrica apenas.
 *
 * Lida numa thread de fundo a cada 30 s; devolve o último valor em cache.
 *
 * Devolve: priv=<MB> pss=<MB> ms=<custo> ha=<s> total=<..> nat=<..> java=<..> cod=<..>
 * pil=<..> graf=<..> outro=<..> sis=<..> swap=<..>   (vazio se ainda não houve leitura)
 */
public class FuncMemoria implements FREFunction {

    /**
     * -1 means there is no usable sample yet, and call treats it as its only "no data" test.
     */
    private static volatile int privMb = -1;
    private static volatile int pssMb = -1;
    private static volatile String partes = "";
    private static volatile int custoMs;
    private static volatile long lidaEm;
    private static Thread fio;

    /**
     * synchronized so two concurrent calls cannot start two sampling threads. A thread that has
     * died is replaced on the next call.
     */
    private static synchronized void ligar() {
        if (fio != null && fio.isAlive()) return;
        fio = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        try {
                            long t0 = System.nanoTime();
                            Debug.MemoryInfo mi = new Debug.MemoryInfo();
                            Debug.getMemoryInfo(mi);
                            // "Privado" = Private_Clean + Private_Dirty, menos summary.graphics.
                            int totalMb = (mi.getTotalPrivateDirty() + mi.getTotalPrivateClean()) / 1024;
                            int stGraf = stat(mi, "summary.graphics");
                            // When the graphics stat is missing (below Android 6 or not reported),
                            // priv stays -1, so call keeps returning an empty string even though
                            // pss and partes were filled.
                            privMb = stGraf >= 0 ? totalMb - stGraf : -1;
                            pssMb = mi.getTotalPss() / 1024;
                            partes = "total=" + totalMb
                                + " nat=" + stat(mi, "summary.native-heap")
                                + " java=" + stat(mi, "summary.java-heap")
                                + " cod=" + stat(mi, "summary.code")
                                + " pil=" + stat(mi, "summary.stack")
                                + " graf=" + stat(mi, "summary.graphics")
                                + " outro=" + stat(mi, "summary.private-other")
                                + " sis=" + stat(mi, "summary.system")
                                + " swap=" + stat(mi, "summary.total-swap");
                            // Time the sample itself took in ms, reported as "ms=".
                            custoMs = (int) ((System.nanoTime() - t0) / 1000000L);
                            lidaEm = System.currentTimeMillis();
                        } catch (Throwable t) { /* segue tentando */ }
                        // An interrupt during the sleep leaves the loop through the outer catch
                        // and ends the thread.
                        Thread.sleep(30000);
                    }
                } catch (InterruptedException ie) { /* fim */ }
            }
        }, "naruto-memoria");
        // Daemon and minimum priority, so the sampler never keeps the process alive or competes
        // with the game for CPU.
        fio.setDaemon(true);
        fio.setPriority(Thread.MIN_PRIORITY);
        fio.start();
    }

    /** stat em MB por chave ("summary.*"); -1 se o aparelho/Android não a informa. */
    private static int stat(Debug.MemoryInfo mi, String chave) {
        try {
            String s = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mi.getMemoryStat(chave) : null;
            // getMemoryStat returns KB as text, and a non-numeric value falls into the catch and
            // gives -1.
            return s != null ? Integer.parseInt(s) / 1024 : -1;
        } catch (Throwable t) { return -1; }
    }

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {
        String out;
        try {
            ligar();
            out = privMb >= 0
                ? "priv=" + privMb + " pss=" + pssMb + " ms=" + custoMs
                    + " ha=" + ((System.currentTimeMillis() - lidaEm) / 1000) + " " + partes
                : "";
        } catch (Throwable t) {
            out = "erro " + t;
        }
        try { return FREObject.newObject(out); } catch (Throwable t) { return null; }
    }
}
